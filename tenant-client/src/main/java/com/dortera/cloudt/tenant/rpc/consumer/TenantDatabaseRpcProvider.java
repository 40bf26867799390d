package com.dortera.cloudt.tenant.rpc.consumer;

import com.dortera.yst.common.base.ApiResult;

import javax.validation.constraints.NotBlank;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * @description 租户数据库相关操作接口调用接口
 **/
@Validated
public interface TenantDatabaseRpcProvider {

    /**
     * 创建租户数据库schema
     *
     * @param schema 数据库schema信息
     * @return 是否创建成功
     */
    @GetMapping("/schemaCreate")
    ApiResult<Boolean> schemaCreate(@RequestParam("schema") @NotBlank(message = "schema为空") String schema);

    /**
     * 删除租户数据库schema
     *
     * @param schema 数据库schema信息
     * @return 是否删除成功
     */
    @GetMapping("/schemaDrop")
    ApiResult<Boolean> schemaDrop(@RequestParam("schema") @NotBlank(message = "schema为空") String schema);

}
