/*
 * Ways a tenant's data can be kept apart, with a case-insensitive lookup by name.
 */
package com.dortera.yst.common.constant;

/**
 * 租户数据隔离策略
 */
public enum TenantIsolateStrategy {
    /** 独立schema */
    SCHEMA,
    /** 独立数据库 */
    DATABASE;

    /**
     * 按名称解析，未知时返回null
     */
    public static TenantIsolateStrategy parse(String name) {
        for (TenantIsolateStrategy value : values()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        // Null and unmatched names end here; parse("schema") returns SCHEMA.
        return null;
    }
}
