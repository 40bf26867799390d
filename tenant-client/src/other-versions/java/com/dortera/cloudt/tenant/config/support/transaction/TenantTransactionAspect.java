package com.dortera.cloudt.tenant.config.support.transaction;

import com.dortera.cloudt.context.transaction.TransactionWrapper;
import com.dortera.cloudt.tenant.config.support.TenantContextHolder;
import com.dortera.cloudt.tenant.config.support.TenantSession;
import com.dortera.yst.common.exception.BusinessException;
import com.dortera.yst.core.annotation.TenantTransaction;
import com.dortera.yst.core.annotation.common.TenantIsolateType;
import com.dortera.yst.core.security.util.SecurityUtil;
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
 * 租户数据源事务拦截器
 *
 */
@Aspect
public class TenantTransactionAspect implements Ordered {

    private static final Logger log = LogManager.getLogger(TenantTransactionAspect.class);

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

    /**
     * Matches a method annotated directly or any method of an annotated class.
     */
    @Around("pointCutClass() || pointCutMethod()")
    public Object cutAround(ProceedingJoinPoint point) throws Throwable {
        // For join points other than MethodInvocationProceedingJoinPoint, no annotation is found
        // and Assert fails with IllegalArgumentException.
        TenantTransaction annotation = obtainAnnotation(point);
        Assert.notNull(annotation, "未获取到TenantTransaction注解信息");
        SysTenantDTO tenant = obtainTenant(annotation);
        // A null tenant makes the wrapper run in the default space.
        return tenantTransactionWrapper.apply(
                () -> {
                    try {
                        return point.proceed();
                    } catch (Throwable e) {
                        log.error("执行租户相关事务异常：", e);
                        // Any Throwable, Errors included, leaves the Callable unchecked. It is
                        // logged here before being rethrown.
                        if (e instanceof BusinessException || e instanceof IllegalArgumentException) {
                            // 已知异常转为业务异常抛出
                            throw new BusinessException(e.getMessage());
                        } else {
                            throw new RuntimeException(e);
                        }
                    }
                },
                tenant);
    }

    /**
     * 获取注解
     *
     * @return 注解
     */
    private TenantTransaction obtainAnnotation(ProceedingJoinPoint point) {
        if (point instanceof MethodInvocationProceedingJoinPoint) {
            TenantTransaction annotation = ((MethodSignature) point.getSignature()).getMethod().getAnnotation(TenantTransaction.class);
            if (annotation == null) {
                // 接口代理时方法为接口方法, 再取目标类的实现方法
                annotation = AopUtils.getMostSpecificMethod(((MethodSignature) point.getSignature()).getMethod(), point.getTarget().getClass()).getAnnotation(TenantTransaction.class);
            }
            if (annotation == null) {
                // The class-level annotation is the last resort, so a method annotation overrides
                // it.
                annotation = point.getTarget().getClass().getAnnotation(TenantTransaction.class);
            }
            return annotation;
        } else {
            return null;
        }
    }

    /**
     * 获取租户
     *
     * @return 租户，若返回null则执行default空间
     */
    private SysTenantDTO obtainTenant(TenantTransaction annotation) {
        // Resolution order: DEFAULT isolation, then session tenant, then session default flag,
        // then system admin or operation user (default space), then the user's tenant, and finally
        // the context holder's tenant.
        TenantIsolateType isolateType = annotation.isolateType();
        if (isolateType == TenantIsolateType.DEFAULT) {
            return null;
        }
        SysTenantDTO sessionTenant = TenantSession.getCurrentTenant();
        if (sessionTenant != null) {
            return sessionTenant;
        }
        if (TenantSession.getUseDefault()) {
            return null;
        }
        GeneralUserDetails currentUser = SecurityUtil.getUser();
        if (currentUser != null) {
            if (currentUser.isSystemAdmin() || currentUser.isOperation()) {
                // 运管空间也用默认空间
                return null;
            }
            SysTenantDTO currentTenant = currentUser.getTenant();
            if (currentTenant != null) {
                if (isolateType == TenantIsolateType.TENANT) {
                    return currentTenant;
                } else if (isolateType == TenantIsolateType.TENANT_USER) {
                    // Under TENANT_USER a tenant admin runs in the default space, while other
                    // users run in their tenant.
                    return currentUser.isTenantAdmin() ? null : currentTenant;
                }
            }
        }
        SysTenantDTO currentTenant = TenantContextHolder.getCurrentTenant();
        // Only when tenantRequired is set does a missing tenant fail. Otherwise null is returned
        // and the default space is used.
        if (annotation.tenantRequired() && currentTenant == null) {
            throw new BusinessException("未获取到当前租户信息");
        }
        return currentTenant;
    }

    @Override
    public int getOrder() {
        // This aspect runs outermost, so the tenant is chosen before any other advice on the same
        // method runs.
        return Ordered.HIGHEST_PRECEDENCE;
    }
}
