/*
 * Intercepts calls to methods marked TenantTransaction, or to any method of a class so marked, and
 * runs each call inside the injected tenant transaction wrapper. The advice first finds the
 * annotation. It then picks a tenant from the annotation's isolation type, the current user and
 * the tenant session, and hands both the call and that tenant to the wrapper's apply. Failures
 * from the call are logged and rethrown as unchecked exceptions.
 */
package com.dortera.cloudt.tenant.config.support.transaction;

import cn.hutool.core.util.ObjectUtil;

import com.dortera.cloudt.authorization.core.SecurityContextUtil;
import com.dortera.cloudt.context.transaction.TransactionWrapper;
import com.dortera.cloudt.tenant.config.support.TenantContextHolder;
import com.dortera.cloudt.tenant.config.support.TenantSession;
import com.dortera.yst.common.exception.BusinessException;
import com.dortera.yst.core.annotation.TenantTransaction;
import com.dortera.yst.core.annotation.common.TenantIsolateType;
import com.dortera.yst.security.entity.GeneralUserDetails;
import com.dortera.yst.system.dto.SysTenantDTO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.aop.aspectj.MethodInvocationProceedingJoinPoint;
import org.springframework.aop.support.AopUtils;
import org.springframework.core.Ordered;
import org.springframework.util.Assert;

/**
 * @description 租户事务拦截
 **/
@Aspect
public class TenantTransactionAspect implements Ordered {

    private static final Logger log = LogManager.getLogger(TenantTransactionAspect.class);

    /**
     * 租户事务包装类
     */
    private final TransactionWrapper tenantTransactionWrapper;

    public TenantTransactionAspect(TransactionWrapper tenantTransactionWrapper) {
        this.tenantTransactionWrapper = tenantTransactionWrapper;
    }

    @Pointcut("@annotation(com.dortera.yst.core.annotation.TenantTransaction)")
    private void pointCutMethod() {
    }

    @Pointcut("@within(com.dortera.yst.core.annotation.TenantTransaction)")
    private void pointCutClass() {
    }

    @Around("pointCutClass() || pointCutMethod()")
    public Object cutAround(ProceedingJoinPoint point) throws Throwable {
        // obtainAnnotation returns null for join points that are not Spring method invocations, so
        // the assertion throws IllegalArgumentException before the call runs.
        TenantTransaction annotation = obtainAnnotation(point);
        Assert.notNull(annotation, "未获取到TenantTransaction注解信息");
        SysTenantDTO tenant = obtainTenant(annotation);
        // A null tenant is passed on as is; TenantTransactionWrapper names such a transaction with
        // the default suffix.
        return this.tenantTransactionWrapper.apply(() -> {
            try {
                return point.proceed();
            } catch (Throwable e) {
                log.error("执行租户相关事务异常：", e);
                // Business and argument errors become a new BusinessException carrying only the
                // original message; any other Throwable is wrapped in RuntimeException so it fits
                // the Callable's throws clause.
                if (e instanceof BusinessException || e instanceof IllegalArgumentException) {
                    throw new BusinessException(e.getMessage());
                } else {
                    throw new RuntimeException(e);
                }
            }
        }, tenant);
    }

    /**
     * Checks three places and the first hit wins: the method in the signature, then the target
     * class's most specific implementation of it, then the target class itself.
     */
    private TenantTransaction obtainAnnotation(ProceedingJoinPoint point) {
        if (point instanceof MethodInvocationProceedingJoinPoint) {
            TenantTransaction annotation = ((MethodSignature) point.getSignature()).getMethod().getAnnotation(TenantTransaction.class);
            if (annotation == null) {
                // 接口代理时方法为接口方法, 再取目标类的实现方法
                annotation = AopUtils.getMostSpecificMethod(((MethodSignature) point.getSignature()).getMethod(), point.getTarget().getClass()).getAnnotation(TenantTransaction.class);
            }
            if (annotation == null) {
                annotation = point.getTarget().getClass().getAnnotation(TenantTransaction.class);
            }
            return annotation;
        }
        return null;
    }

    /**
     * Returns null, meaning no specific tenant, for DEFAULT isolation, for system admins and
     * operation users, and for tenant admins under TENANT_USER. Otherwise the user's own tenant
     * wins. Without one, the TenantSession default flag yields null, and after that the session
     * tenant is used, or the context holder tenant when the session has none.
     */
    private SysTenantDTO obtainTenant(TenantTransaction annotation) {
        TenantIsolateType isolateType = annotation.isolateType();
        if (isolateType == TenantIsolateType.DEFAULT) {
            return null;
        }

        GeneralUserDetails currentUser = SecurityContextUtil.currentUser();
        if (currentUser != null) {
            if (currentUser.isSystemAdmin() || currentUser.isOperation()) {
                return null;
            }
            SysTenantDTO currentTenant = currentUser.getTenant();
            if (currentTenant != null) {
                if (isolateType == TenantIsolateType.TENANT) {
                    return currentTenant;
                } else if (isolateType == TenantIsolateType.TENANT_USER) {
                    return currentUser.isTenantAdmin() ? null : currentTenant;
                }
            }
        }
        if (TenantSession.getUseDefault()) {
            return null;
        }
        SysTenantDTO currentTenant = ObjectUtil.defaultIfNull(TenantSession.getCurrentTenant(), TenantContextHolder.getCurrentTenant());
        // Only a missing tenant with tenantRequired set fails; otherwise a null tenant is
        // returned.
        if (currentTenant == null && annotation.tenantRequired()) {
            throw new BusinessException("未获取到当前租户信息");
        }
        return currentTenant;
    }

    @Override
    public int getOrder() {
        // Highest precedence makes this the outermost of the ordered advice on the same method, so
        // it wraps the others.
        return Ordered.HIGHEST_PRECEDENCE;
    }
}
