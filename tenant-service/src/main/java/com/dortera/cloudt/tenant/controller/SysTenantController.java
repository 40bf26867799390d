/*
 * REST endpoints under /sys/sysTenant for tenant administration. Each handler forwards its path
 * variable or request body straight to SysTenantService and returns the service's ApiResult
 * unchanged; the logical-delete endpoint is the one exception. Create and update bodies are
 * bean-validated with @Valid before reaching the service, but the search body is not validated.
 * Enable and disable share one service method and differ only in the boolean flag they pass.
 */
package com.dortera.cloudt.tenant.controller;

import com.dortera.cloudt.tenant.model.vo.SysTenantVO;
import com.dortera.cloudt.tenant.model.vo.params.SysTenantCreateParam;
import com.dortera.cloudt.tenant.model.vo.params.SysTenantQueryParam;
import com.dortera.cloudt.tenant.model.vo.params.SysTenantUpdateParam;
import com.dortera.cloudt.tenant.service.SysTenantService;
import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.common.base.PagingVO;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 租户管理控制器
 */
@RestController
@RequestMapping("/sys/sysTenant")
@RequiredArgsConstructor
@Api(value = "租户管理", tags = "租户管理")
public class SysTenantController {

  /**
   * Injected through the constructor that Lombok generates for final fields.
   */
  private final SysTenantService sysTenantService;

    @PostMapping("/createOne")
    @ApiOperation(value = "创建租户")
    @ApiOperationSupport(order = 1)
    public ApiResult<Long> createOne(@RequestBody @Valid SysTenantCreateParam param) {
      return sysTenantService.add(param);
    }

    @PutMapping("/update")
    @ApiOperation(value = "更新租户")
    @ApiOperationSupport(order = 2)
    public ApiResult<Long> update(@RequestBody @Valid SysTenantUpdateParam param) {
      return sysTenantService.update(param);
    }

    @GetMapping("/findIdOne/{id}")
    @ApiOperation(value = "通过ID查询租户详细信息")
    @ApiOperationSupport(order = 3)
    ApiResult<SysTenantVO> findIdOne(@PathVariable Long id) {
      return sysTenantService.getDetail(id);
    }

    /**
     * 分页查询
     *
     * @param param 入参
     * @return 租户分页数据
     */
    @PostMapping("/search")
    @ApiOperation("分页查询")
    @ApiOperationSupport(order = 4)
    public ApiResult<PagingVO<SysTenantVO>> search(@RequestBody SysTenantQueryParam param) {
      return sysTenantService.search(param);
    }

    /**
     * Order values 11 and 12 list these after the CRUD operations (orders 1 to 4) in the Knife4j
     * UI.
     */
    @ApiOperation("启用租户")
    @ApiOperationSupport(order = 11)
    @PatchMapping("/{id}/enabled")
    public ApiResult<Long> enabled(@PathVariable("id") Long id) {
      // Example: PATCH /sys/sysTenant/5/enabled becomes updateEnabled(5, true). The disabled
      // endpoint sends false for the same id.
      return sysTenantService.updateEnabled(id, true);
    }

    @ApiOperation("禁用租户")
    @ApiOperationSupport(order = 12)
    @PatchMapping("/{id}/disabled")
    public ApiResult<Long> disabled(@PathVariable("id") Long id) {
      return sysTenantService.updateEnabled(id, false);
    }

    /**
     * Hidden from the generated documentation, as are the three delete endpoints below, but they
     * remain mapped and reachable over HTTP.
     */
    @PatchMapping("/update/{id}/datasource/{datasourceId}")
    @ApiOperation(value = "更新数据源绑定", hidden = true)
    public ApiResult<Long> updateBindDatasource(@PathVariable("id") Long id, @PathVariable("datasourceId") Long datasourceId) {
      return sysTenantService.bindDatasource(id, datasourceId);
    }

    @DeleteMapping("/deleteOne/{id}")
    @ApiOperation(value = "根据主键删除数据", hidden = true)
    public ApiResult<Long> deleteOne(@PathVariable("id") Long id) {
      return sysTenantService.deleteById(id);
    }

    @DeleteMapping("/deleteBatch")
    @ApiOperation(value = "批量删除", hidden = true)
    public ApiResult<List<Long>> deleteBatch(@RequestBody List<Long> ids) {
      // The ids come from a JSON array body. The result carries a list of ids built by the
      // service.
      return sysTenantService.deleteBatch(ids);
    }

    @PutMapping("/updateDeleteFlag/{id}")
    @ApiOperation(value = "逻辑删除", hidden = true)
    public ApiResult<Object> updateDeleteFlag(@PathVariable("id") Long id) {
      // The service's return value is ignored. The response is a plain success whenever the call
      // returns without throwing.
      sysTenantService.updateDeleteFlag(id);
      return ApiResult.ok();
    }
}
