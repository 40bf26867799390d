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
 * 抽象的租户隔离处理委托实现
 *
 * @param <T> 主体对象类型
 * @param <R> 结果返回类型
 * @param <E> 自定义参数类型
 */
public abstract class AbstractTenantIsolateDelegate<T, R, E> implements BaseCallbackWrapper<T, R> {

    private static final Logger log = LogManager.getLogger(AbstractTenantIsolateDelegate.class);

    /**
     * 是否支持租户隔离
     *
     * @param tenant 租户
     */
    protected abstract boolean supportApply(SysTenantDTO tenant);

    /**
     * 执行前
     *
     * @param runnable 执行内容
     * @param tenant 租户（若为null已被置为default空间）
     * @return 自定义参数
     */
    protected abstract E beforeApply(Callable<R> runnable, SysTenantDTO tenant);

    /**
     * 执行后
     *
     * @param result 返回结果（可能为null）
     * @param customParam 自定义参数
     * @param isDefault 是否执行default空间
     * @param e 异常
     */
    protected abstract void afterCompletion(R result, E customParam, boolean isDefault, Exception e);

    @Override
    public R apply(Callable<R> runnable, T param) throws Exception {
        // Unknown subject types throw IllegalArgumentException here, before supportApply is asked.
        // A Long is looked up through TenantClient.
        SysTenantDTO tenant = convertSubject(param);
        // supportApply may receive null when the subject is null or resolves to no tenant.
        if (!supportApply(tenant)) {
            // 若不支持隔离，则直接执行
            return runnable.call();
        }
        // 若租户为空或为运营租户则使用default
        if (tenant == null || tenant.getType() == TenantType.OPERATION) {
            return applyDefault(runnable);
        }
        // 非默认租户逻辑
        return applyTenant(runnable, tenant);
    }

    /**
     * 转换主体对象为租户对象
     *
     * @param subject 主体对象
     * @return 租户对象
     */
    private SysTenantDTO convertSubject(T subject) {
        if (subject == null) {
            return null;
        } else if (subject instanceof SysTenantDTO) {
            return (SysTenantDTO) subject;
        } else if (subject instanceof GeneralUserDetails) {
            GeneralUserDetails user = (GeneralUserDetails) subject;
            return user.getTenant();
        } else if (subject instanceof SysUserDTO) {
            SysUserDTO user = (SysUserDTO) subject;
            return user.getSysTenantVO();
        } else if (subject instanceof Long) {
            return TenantClient.getTenant((Long) subject);
        }
        throw new IllegalArgumentException("未知主体类型");
    }

    /**
     * 执行默认租户
     */
    private R applyDefault(Callable<R> runnable) throws Exception {
        // A nested default call runs directly without before/after hooks. Only the outermost
        // default call sets the flag and clears it in finally.
        boolean hasUsedDefault = TenantSession.getUseDefault();
        if (hasUsedDefault) {
            return runnable.call();
        }
        // 初始化会话
        TenantSession.setUseDefault();
        // If beforeApply throws, afterCompletion still runs, with a null customParam and that
        // exception.
        E customParam = null;
        try {
            // 执行前
            customParam = beforeApply(runnable, null);
            // 执行
            R result = runnable.call();
            // 执行后结果
            executeCompletion(result, customParam, true, null);
            return result;
        } catch (Exception e) {
            // 执行后异常
            executeCompletion(null, customParam, true, e);
            // The known exceptions are rethrown as BusinessException carrying only the message,
            // not the cause. Everything else is wrapped in RuntimeException, so checked exceptions
            // never escape.
            if (e instanceof BusinessException || e instanceof IllegalArgumentException) {
                throw new BusinessException(e.getMessage());
            } else {
                throw new RuntimeException(e);
            }
        } finally {
            // 移除会话
            TenantSession.clearUseDefault();
        }
    }

    /**
     * 执行租户
     */
    private R applyTenant(Callable<R> runnable, SysTenantDTO tenant) throws Exception {
        // The use-default flag is suspended so the tenant set below takes effect. The finally
        // block restores it.
        boolean hasUsedDefault = TenantSession.getUseDefault();
        if (hasUsedDefault) {
            // 若已设置default，则先移除
            TenantSession.clearUseDefault();
        }
        // The outer tenant is saved so nested calls for different tenants restore it on exit
        // instead of leaving the inner one in the session.
        SysTenantDTO previousTenant = TenantSession.getCurrentTenant();
        // 设置会话
        TenantSession.setCurrentTenant(tenant);
        E customParam = null;
        try {
            // 执行前
            customParam = beforeApply(runnable, tenant);
            // 执行
            R result = runnable.call();
            // 执行完毕
            executeCompletion(result, customParam, false, null);
            return result;
        } catch (Exception e) {
            // 执行后异常
            executeCompletion(null, customParam, false, e);
            if (e instanceof BusinessException || e instanceof IllegalArgumentException) {
                throw new BusinessException(e.getMessage());
            } else {
                throw new RuntimeException(e);
            }
        } finally {
            // 归还租户会话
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
     * 执行租户结束后处理
     *
     * @param result 返回结果
     * @param customParam 自定义参数
     * @param isDefault 是否默认
     * @param e 异常
     */
    private void executeCompletion(R result, E customParam, boolean isDefault, Exception e) {
        try {
            // Failures in afterCompletion are only logged, so they never replace the call's result
            // or its original exception.
            afterCompletion(result, customParam, isDefault, e);
        } catch (Exception ex) {
            log.error("执行completion异常：", ex);
        }
    }
}
