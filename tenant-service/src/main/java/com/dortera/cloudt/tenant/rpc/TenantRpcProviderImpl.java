/*
 * Exposes tenant lookups as a Dubbo service; each remote call goes straight to SysTenantService
 * and its ApiResult is returned unchanged.
 */
package com.dortera.cloudt.tenant.rpc;

import com.dortera.cloudt.tenant.service.SysTenantService;
import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.system.dto.SysTenantDTO;

import java.util.List;

import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.beans.factory.annotation.Autowired;

@DubboService
public class TenantRpcProviderImpl implements TenantRpcProvider {

    @Autowired
    private SysTenantService tenantService;

    @Override
    public ApiResult<List<SysTenantDTO>> allTenants() {
        return tenantService.allTenants();
    }

    /**
     * The id is passed to getDtoById as received, with no null check at this layer.
     */
    @Override
    public  ApiResult<SysTenantDTO> getById(Long id){
        return tenantService.getDtoById(id);
    }
}
