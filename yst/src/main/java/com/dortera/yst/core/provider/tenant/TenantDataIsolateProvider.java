package com.dortera.yst.core.provider.tenant;

import com.dortera.yst.system.dto.SysTenantDTO;

import java.util.function.Supplier;

/**
 * 租户数据隔离服务
 */
public interface TenantDataIsolateProvider {

    /**
     * 直接在指定租户的数据环境中执行
     *
     * @param supplier 调用
     * @param tenant   租户
     * @return 调用结果
     */
    <T> T byTenantDirectly(Supplier<T> supplier, SysTenantDTO tenant);
}
