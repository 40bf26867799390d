/*
 * HTTP entry points for provisioning a tenant's database. They list a tenant's creation records,
 * start a creation, re-run one record by its own id, and delete the tenant database. Every method
 * delegates to SysTenantDbMigrateService and returns its ApiResult as is, with JSON responses.
 */
package com.dortera.cloudt.tenant.controller;

import com.dortera.cloudt.tenant.model.vo.SysTenantDbMigrateVO;
import com.dortera.cloudt.tenant.service.SysTenantDbMigrateService;
import com.dortera.yst.common.base.ApiResult;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Uses the same 租户管理 tag as SysTenantController, so both controllers are grouped together in the
 * documentation UI.
 */
@RestController
@RequestMapping(value = "/sys/sysTenant/dbMigrate", produces = MediaType.APPLICATION_JSON_VALUE)
@Api(value = "租户数据库创建", tags = "租户管理")
public class SysTenantDbMigrateController {

    /**
     * Field injection, unlike the constructor injection used by SysTenantController.
     */
    @Autowired
    private SysTenantDbMigrateService tenantDbMigrateService;

    @ApiOperation("获取租户的数据库创建记录")
    @ApiOperationSupport(order = 1)
    @ApiImplicitParam(name = "tenantId", value = "租户ID")
    @GetMapping("/{tenantId}/record")
    public ApiResult<List<SysTenantDbMigrateVO>> queryByTenantId(@PathVariable("tenantId") Long tenantId) {
        return tenantDbMigrateService.queryByTenant(tenantId);
    }

    @ApiOperation("创建租户数据库")
    @ApiOperationSupport(order = 2)
    @ApiImplicitParam(name = "tenantId", value = "租户ID")
    @PostMapping("/{tenantId}/start")
    public ApiResult<Long> createTenantDb(@PathVariable("tenantId") Long tenantId) {
        return tenantDbMigrateService.createTenantDb(tenantId);
    }

    /**
     * The path variable here is a creation-record id, not a tenant id, even though the path has
     * the same shape as /{tenantId}/start.
     */
    @ApiOperation("重新执行指定的数据库创建")
    @ApiOperationSupport(order = 3)
    @ApiImplicitParam(name = "id", value = "创建记录ID")
    @PostMapping("/{id}/retry")
    public ApiResult<Long> retry(@PathVariable("id") Long id) {
        return tenantDbMigrateService.retry(id);
    }

    /**
     * Only the HTTP verb and the final segment distinguish this route: GET reads records, POST
     * starts or retries, and DELETE removes.
     */
    @ApiOperation("删除租户数据库")
    @ApiOperationSupport(order = 4)
    @ApiImplicitParam(name = "tenantId", value = "租户ID")
    @DeleteMapping("/{tenantId}/delete")
    public ApiResult<Long> deleteTenantDb(@PathVariable("tenantId") Long tenantId) {
        return tenantDbMigrateService.deleteTenantDb(tenantId);
    }
}
