/*
 * Keeps the current tenant in a thread-local for code on the same thread, such as message handling
 * set up by the input interceptor.
 */
package com.dortera.cloudt.tenant.config.support;

import com.dortera.yst.system.dto.SysTenantDTO;

import org.springframework.util.Assert;

/**
 * 租户上下文
 */
public class TenantContextHolder {

    public static final String ANONYMOUS_IDENTIFIER = "anonymous";

    /**
     * 工具类，禁止实例化
     */
    private TenantContextHolder() {
    }

    /**
     * 存储一个独立的大对象，租户变动时，租户上下文自动发生变化
     */
    private static final ThreadLocal<SysTenantDTO> CURRENT_TENANT = new ThreadLocal<>();

    /**
     * 获得当前租户信息
     */
    public static SysTenantDTO getCurrentTenant() {
        return CURRENT_TENANT.get();
    }

    /**
     * 设置当前租户信息
     * @param tenant 租户信息
     */
    public static void setCurrentTenant(SysTenantDTO tenant) {
        // A null tenant fails the Spring Assert with IllegalArgumentException; use
        // clearCurrentTenant to remove the entry instead.
        Assert.notNull(tenant, "当前租户信息为空");
        CURRENT_TENANT.set(tenant);
    }

    /**
     * 清除当前租户信息
     */
    public static void clearCurrentTenant() {
        CURRENT_TENANT.remove();
    }

}
