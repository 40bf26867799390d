/*
 * Runs a callable inside a tenant-scoped environment held in TenantSession thread-locals, with
 * subclass hooks around it. apply turns the subject into a tenant and lets supportApply decide
 * whether to step in. A missing or operation tenant goes to the default environment, and any other
 * tenant to its own. Each path sets session state, calls beforeApply, runs the callable, reports
 * the outcome to afterCompletion, and restores state in finally so nested calls unwind correctly.
 */
package com.dortera.cloudt.tenant.config.support;

import com.dortera.cloudt.tenant.TenantClient;
import com.dortera.yst.common.base.BaseCallbackWrapper;
import com.dortera.yst.common.constant.TenantType;
import com.dortera.yst.common.exception.BusinessException;
import com.dortera.yst.security.entity.GeneralUserDetails;
import com.dortera.yst.system.dto.SysTenantDTO;
import com.dortera.yst.system.vo.SysUserDTO;

import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link BaseCallbackWrapper} 抽象类, 实现了大部分方法
 *  该类分为pre处理、apply实现、post处理三个部分, 在apply实现的过程是随租户是否是默认租户进行的环境准备.
 *  在这一阶段都又会在调用前后调用beforeApply、afterCompletion方法用于具体的业务实现
 *
 * @param <T> 租户主体
 * @param <R> 处理结果泛型
 */
public abstract class AbstractTenantIsolateDelegate<T, R, E> implements BaseCallbackWrapper<T, R> {

    private static final Logger log = LogManager.getLogger(AbstractTenantIsolateDelegate.class);

    /**
     * Returning false makes apply run the callable with no session change and no hooks; the tenant
     * passed in may be null.
     */
    protected abstract boolean supportApply(SysTenantDTO tenant);

    /**
     * The value returned reaches afterCompletion as customParam; tenant is null on the default
     * path.
     */
    protected abstract E beforeApply(Callable<R> runnable, SysTenantDTO tenant);

    /**
     * Called after each guarded run with either the result or the caught exception; anything it
     * throws is logged by executeCompletion and not propagated.
     */
    protected abstract void afterCompletion(R result, E customParam, boolean useDefault, Exception exp);

    @Override
    public R apply(Callable<R> runnable, T param) throws Exception {
        SysTenantDTO tenant = convertSubject(param);

        // 不支持切换时直接放行代码到下一进阶段
        if (!supportApply(tenant)) {
            return runnable.call();
        }
        // 无租户或运营租户使用默认环境, 其他租户使用自身租户的上下文进行环境隔离
        if (tenant != null && tenant.getType() != TenantType.OPERATION) {
            return applyTenant(runnable, tenant);
        } else {
            return applyDefault(runnable);
        }
    }

    /**
     * 将租户主体转换为租户信息.
     */
    private SysTenantDTO convertSubject(T subject) {
        if (subject == null) {
            return null;
        }

        // Accepted subjects are a tenant itself, a user carrying its tenant, or a tenant id as
        // Long or numeric String, e.g. "1001" becomes TenantClient.getTenant(1001L); a non-numeric
        // String throws NumberFormatException.
        if (subject instanceof SysTenantDTO) {
            return (SysTenantDTO) subject;
        }

        if (subject instanceof GeneralUserDetails user) {
            return user.getTenant();
        }

        if (subject instanceof SysUserDTO sysUser) {
            return sysUser.getSysTenantVO();
        }
        if (subject instanceof Long) {
            return TenantClient.getTenant((Long) subject);
        }

        if (subject instanceof String) {
            return TenantClient.getTenant(Long.parseLong((String) subject));
        }

        throw new IllegalArgumentException("未知参数主体类型");
    }

    /**
     * If the default flag is already set, an enclosing call owns the default environment, so the
     * callable runs directly without repeating the hooks. Otherwise this call sets the flag and
     * clears it in finally.
     */
    private R applyDefault(Callable<R> runnable) throws Exception {
        boolean hasUsedDefault = TenantSession.getUseDefault();
        // 当前默认租户已进入, 执行内部代码
        if (hasUsedDefault) {
            return runnable.call();
        }

        TenantSession.setUseDefault();
        E customParam = null;
        try {
            customParam = beforeApply(runnable, null);
            R result = runnable.call();
            executeCompletion(result, customParam, true, null);
            return result;
        } catch (Exception e) {
            executeCompletion(null, customParam, true, e);
            if (e instanceof BusinessException || e instanceof IllegalArgumentException) {
                throw new BusinessException(e.getMessage());
            } else {
                throw new RuntimeException(e);
            }
        } finally {
            TenantSession.clearUseDefault();
        }
    }

    /**
     * Clearing an inherited default flag lets a tenant call nested inside a default call run under
     * that tenant; the previous tenant and flag are saved so finally can put both back.
     */
    private R applyTenant(Callable<R> runnable, SysTenantDTO tenant) throws Exception {
        boolean hasUsedDefault = TenantSession.getUseDefault();
        // 当前默认租户已进入, 清除标识, 进入当前租户
        if (hasUsedDefault) {
            TenantSession.clearUseDefault();
        }
        SysTenantDTO previousTenant = TenantSession.getCurrentTenant();
        TenantSession.setCurrentTenant(tenant);

        E customParam = null;
        try {
            customParam = beforeApply(runnable, tenant);
            R result = runnable.call();
            executeCompletion(result, customParam, false, null);
            return result;
        } catch (Exception e) {
            executeCompletion(null, customParam, false, e);
            if (e instanceof BusinessException || e instanceof IllegalArgumentException) {
                throw new BusinessException(e.getMessage());
            } else {
                throw new RuntimeException(e);
            }
        } finally {
            // 执行完代码后需要恢复原有状态
            if (previousTenant == null) {
                TenantSession.clearCurrentTenant();
            } else {
                TenantSession.setCurrentTenant(previousTenant);
            }
            if (hasUsedDefault) {
                TenantSession.setUseDefault();
            }
        }
    }

    /**
     * Keeps hook failures from replacing the callable's result or its original exception.
     */
    private void executeCompletion(R result, E customParam, boolean useDefault, Exception exp) {
        try {
            afterCompletion(result, customParam, useDefault, exp);
        } catch (Exception e) {
            log.error("执行completion异常：", e);
        }
    }

}
