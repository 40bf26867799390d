/*
 * Holds the tenant for the current thread, which the Hibernate connection provider reads to pick a
 * schema. Only classes in this package can set or clear it, and setting null fails the assertion.
 */
package com.dortera.cloudt.tenant.config.support;

import com.dortera.yst.system.dto.SysTenantDTO;

import org.springframework.util.Assert;

/**
 * 当前租户Schema上下文
 */
public class TenantContextHolder {

    public static final String ANONYMOUS_IDENTIFIER = "anonymous";

    private TenantContextHolder() {
    }

    private static final ThreadLocal<SysTenantDTO> CURRENT_TENANT = new ThreadLocal<>();

    public static SysTenantDTO getCurrentTenant() {
        return CURRENT_TENANT.get();
    }

    static void setCurrentTenant(SysTenantDTO tenant) {
        Assert.notNull(tenant, "当前租户信息为空");
        CURRENT_TENANT.set(tenant);
    }

    static void clearCurrent() {
        CURRENT_TENANT.remove();
    }
}
