/*
 * Holds two per-thread values used by the isolation delegate: the tenant being applied, and a flag
 * marking that the thread already runs in the default environment. Values stay on the thread until
 * cleared, so every set must be matched by a clear or restore.
 */
package com.dortera.cloudt.tenant.config.support;

import com.dortera.yst.system.dto.SysTenantDTO;

import org.springframework.util.Assert;

/**
 * 租户上下文
 */
public class TenantSession {

    /**
     * 工具类，禁止实例化
     */
    private TenantSession() {
    }

    /**
     * 存储一个独立的大对象，租户变动时，租户上下文自动发生变化
     */
    private static final ThreadLocal<SysTenantDTO> CURRENT_TENANT = new ThreadLocal<>();

    /**
     * 单纯存储一个Boolean对象, 代表当前线程是否使用默认租户
     */
    private static final ThreadLocal<Boolean> USE_DEFAULT = new ThreadLocal<>();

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
        Assert.notNull(tenant, "当前租户信息为空");
        CURRENT_TENANT.set(tenant);
    }

    /**
     * 清除当前租户信息
     */
    public static void clearCurrentTenant() {
        CURRENT_TENANT.remove();
    }

    /**
     * 获取是否使用默认Schema
     */
    public static boolean getUseDefault() {
        // An unset flag reads as false, so a cleared flag and one never set look the same.
        Boolean val = USE_DEFAULT.get();
        return val != null && val;
    }

    /**
     * 设置是否使用默认Schema
     */
    public static void setUseDefault() {
        USE_DEFAULT.set(true);
    }

    /**
     * 清除是否使用默认Schema标识
     */
    public static void clearUseDefault() {
        USE_DEFAULT.remove();
    }

}
