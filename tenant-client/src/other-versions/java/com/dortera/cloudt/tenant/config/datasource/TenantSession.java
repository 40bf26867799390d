/*
 * Holds per-thread tenant state: the current tenant, and a flag that asks for the default schema.
 * The wrappers and the aspect set this state, and code running on the same thread reads it.
 * ThreadLocal values stay on a thread until removed, so pooled threads need the clear methods.
 */
package com.dortera.cloudt.tenant.config.datasource;

import com.dortera.yst.system.dto.SysTenantDTO;

import org.springframework.util.Assert;

public class TenantSession {

    private TenantSession(){}

    /** 当前租户 */
    private static final ThreadLocal<SysTenantDTO> CURRENT_TENANT = new ThreadLocal<>();

    /** 是否使用默认数据库 */
    private static final ThreadLocal<Boolean> USE_DEFAULT_SCHEMA = new ThreadLocal<>();

    public static SysTenantDTO getCurrentTenant() {
        return CURRENT_TENANT.get();
    }

    public static void setCurrentTenant(SysTenantDTO tenant) {
        // Null is rejected here; use clearCurrent to unset the tenant.
        Assert.notNull(tenant, "当前租户信息为空");
        CURRENT_TENANT.set(tenant);
    }

    public static void clearCurrent() {
        CURRENT_TENANT.remove();
    }

    public static boolean getUseDefaultSchema() {
        Boolean val = USE_DEFAULT_SCHEMA.get();
        // An unset flag reads as false, so a cleared flag and a flag that was never set behave the
        // same.
        return val != null && val;
    }

    public static void setUseDefaultSchema() {
        USE_DEFAULT_SCHEMA.set(true);
    }

    public static void clearUseDefaultSchema() {
        USE_DEFAULT_SCHEMA.remove();
    }

}
