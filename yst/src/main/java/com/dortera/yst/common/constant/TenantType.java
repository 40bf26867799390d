/*
 * Tenant kinds with a case-insensitive lookup by name; GeneralUserDetails uses OPERATION to flag
 * users of the operating organization.
 */
package com.dortera.yst.common.constant;

/**
 * 租户类型
 */
public enum TenantType {
    /** 运营机构 */
    OPERATION,
    /** 普通租户 */
    COMMON;

    /**
     * 按名称解析，未知时返回null
     */
    public static TenantType parse(String name) {
        for (TenantType value : values()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        // Reached for null or unmatched names.
        return null;
    }
}
