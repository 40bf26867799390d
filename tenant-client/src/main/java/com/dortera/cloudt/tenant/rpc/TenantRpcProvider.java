/*
 * Remote contract for reading tenant records: all tenants, or one by id, wrapped in ApiResult.
 */
package com.dortera.cloudt.tenant.rpc;

import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.system.dto.SysTenantDTO;

import java.util.List;

public interface TenantRpcProvider {

    ApiResult<List<SysTenantDTO>> allTenants();

    ApiResult<SysTenantDTO> getById(Long id);

}
