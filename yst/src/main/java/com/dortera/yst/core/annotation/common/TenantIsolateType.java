package com.dortera.yst.core.annotation.common;

/**
 * 租户事务的隔离方式
 */
public enum TenantIsolateType {
    /** 使用默认schema */
    DEFAULT,
    /** 使用当前用户的租户 */
    TENANT,
    /** 租户管理员使用默认schema，其他用户使用所属租户 */
    TENANT_USER;
}
