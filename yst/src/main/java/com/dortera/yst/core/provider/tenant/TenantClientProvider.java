package com.dortera.yst.core.provider.tenant;

import com.dortera.yst.system.dto.SysTenantDTO;

import java.util.List;

/**
 * 租户客户端服务
 */
public interface TenantClientProvider {

    /**
     * 是否启用了租户
     */
    boolean enabledTenant();

    /**
     * 当前租户
     */
    SysTenantDTO getCurrentTenant();

    /**
     * 当前会话指定的租户
     */
    SysTenantDTO getSessionTenant();

    /**
     * 根据ID获取租户
     */
    SysTenantDTO getTenant(Long sysTenantId);

    /**
     * 所有租户
     */
    List<SysTenantDTO> getAllTenants();

    /**
     * 从当前请求解析租户
     */
    SysTenantDTO obtainTenantFromRequest();

    /**
     * 当前请求是否是默认域名（非租户域名）
     */
    boolean isDefaultDomainRequest();
}
