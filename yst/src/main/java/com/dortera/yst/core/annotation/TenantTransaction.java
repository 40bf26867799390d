package com.dortera.yst.core.annotation;

import com.dortera.yst.core.annotation.common.TenantIsolateType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 租户事务：在租户的数据环境中执行方法
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface TenantTransaction {

    /**
     * 隔离方式
     */
    TenantIsolateType isolateType() default TenantIsolateType.TENANT;

    /**
     * 是否必须有租户，未获取到租户时抛出异常
     */
    boolean tenantRequired() default false;
}
