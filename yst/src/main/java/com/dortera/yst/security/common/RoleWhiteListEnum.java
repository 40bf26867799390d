package com.dortera.yst.security.common;

/**
 * 内置角色
 */
public enum RoleWhiteListEnum {
    /** 租户管理员 */
    TENANT_ADMIN;
}
