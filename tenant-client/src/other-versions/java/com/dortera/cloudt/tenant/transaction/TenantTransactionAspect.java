/*
 * Around-advice that chooses the schema for methods carrying TenantTransaction, either on the
 * method itself or on its class. If the thread already uses the default schema, the call goes
 * straight through. Otherwise, the annotation's defaultSchema flag or a system-admin user sends
 * the call to the default schema. Every other call runs against the tenant schema after a check
 * that a tenant is known. getOrder gives this advice the highest precedence, so it wraps any other
 * advice.
 */
package com.dortera.cloudt.tenant.transaction;

import com.dortera.cloudt.tenant.TenantClient;
import com.dortera.cloudt.tenant.config.datasource.TenantSession;
import com.dortera.yst.common.exception.BusinessException;
import com.dortera.yst.core.annotation.TenantTransaction;
import com.dortera.yst.core.security.util.SecurityUtil;
import com.dortera.yst.security.entity.GeneralUserDetails;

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
 * 租户事务切面，按注解切换到默认数据库或租户数据库
 */
@Aspect
public class TenantTransactionAspect implements Ordered {

    private static final Logger log = LogManager.getLogger(TenantTransactionAspect.class);

    /**
     * 方法注解切点
     */
    @Pointcut(value = "@annotation(com.dortera.yst.core.annotation.TenantTransaction)")
    private void pointCutMethod() {
    }

    /**
     * 类注解切点
     */
    @Pointcut(value = "@within(com.dortera.yst.core.annotation.TenantTransaction)")
    private void pointCutClass() {
    }

    /**
     * The two pointcuts are combined, so a call matches when the method or its declaring class
     * carries the annotation.
     */
    @Around("pointCutClass() || pointCutMethod()")
    public Object cutAround(ProceedingJoinPoint point) throws Throwable {
        // 已在使用默认数据库时直接执行
        if (TenantSession.getUseDefaultSchema()) {
            // Calls nested inside a default-schema block keep the default schema, even when they
            // are annotated for tenants.
            return point.proceed();
        }
        TenantTransaction annotation = obtainAnnotation(point);
        // obtainAnnotation returns null for join points that are not Spring method invocations, so
        // this assert fails for them.
        Assert.notNull(annotation, "未获取到TenantTransaction注解信息");
        // 获取当前用户
        GeneralUserDetails user = SecurityUtil.getUser();
        // 默认数据库操作
        if (annotation.defaultSchema() || (user != null && user.isSystemAdmin())) {
            return cutForDefaultSchema(point);
        } else {
            return cutForTenantSchema(point, annotation.tenantRequired());
        }
    }

    /**
     * Looks for the annotation on the called method, then on the target class's implementation of
     * it, then on the target class; the first one found is used.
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

    /** 切换到默认数据库 */
    private Object cutForDefaultSchema(ProceedingJoinPoint point) throws Throwable {
        TenantSession.setUseDefaultSchema();
        try {
            return point.proceed();
        } finally {
            // Removing the flag, rather than restoring an earlier value, works because cutAround
            // only reaches this point when the flag was unset.
            TenantSession.clearUseDefaultSchema();
        }
    }

    /** 切换到业务库 */
    private Object cutForTenantSchema(ProceedingJoinPoint point, boolean requiredTenant) throws Throwable {
        TenantSession.clearUseDefaultSchema();

        // 如果未获取到租户
        if (TenantClient.getCurrentTenant() == null && TenantSession.getCurrentTenant() == null) {
            if (requiredTenant) {
                throw new BusinessException("未获取到当前租户信息");
            } else {
                log.warn("未获取到当前租户信息");
            }
        }

        return point.proceed();
    }

    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE;
    }

}
