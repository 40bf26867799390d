/*
 * Remote contract for creating a tenant schema, with success reported through ApiResult.
 */
package com.dortera.cloudt.tenant.rpc.consumer;

import com.dortera.yst.common.base.ApiResult;

public interface TenantDatabaseRpcProvider {

    ApiResult<Boolean> schemaCreate(String schema);

}
