/*
 * Manages which number rules (发号器) are bound to a tenant over HTTP. The four write endpoints
 * funnel into two service methods whose first boolean picks the direction: true binds and false
 * unbinds. save takes an explicit list of rule ids from the body, while saveAll takes no id list.
 * Paged lookup of a tenant's bound rules goes through queryByPage.
 */
package com.dortera.cloudt.tenant.controller;

import com.dortera.cloudt.tenant.model.vo.SysTenantNumberRuleVO;
import com.dortera.cloudt.tenant.model.vo.params.SysTenantNumberRuleQueryParamVO;
import com.dortera.cloudt.tenant.service.SysTenantNumberRuleService;
import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.common.base.PagingVO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 租户与发号器的绑定
 */
@RestController
@RequestMapping(value = "/sys/tenant/number_rule", produces = MediaType.APPLICATION_JSON_VALUE)
@Api(value = "租户与发号器的绑定", tags = "租户设置")
public class SysTenantNumberRuleController {

    private final SysTenantNumberRuleService sysTenantNumberRuleService;

    public SysTenantNumberRuleController(SysTenantNumberRuleService sysTenantNumberRuleService) {
        this.sysTenantNumberRuleService = sysTenantNumberRuleService;
    }

    @ApiOperation("租户绑定发号器")
    @PostMapping("/{tenantId}/bind")
    public ApiResult<Boolean> bind(@PathVariable("tenantId") Long tenantId, @RequestBody List<Long> numberRuleIds) {
        // Example: POST /sys/tenant/number_rule/7/bind with body [1,2] becomes save(true, 7, [1,
        // 2]). The matching unbind call becomes save(false, 7, [1, 2]).
        return sysTenantNumberRuleService.save(true, tenantId, numberRuleIds);
    }

    @ApiOperation("租户绑定所有发号器")
    @PostMapping("/{tenantId}/bind_all")
    public ApiResult<Boolean> bindAll(@PathVariable("tenantId") Long tenantId) {
        // No request body is read; the service receives only the direction and the tenant id.
        return sysTenantNumberRuleService.saveAll(true, tenantId);
    }

    @ApiOperation("租户解绑发号器")
    @PostMapping("/{tenantId}/unbind")
    public ApiResult<Boolean> unbind(@PathVariable("tenantId") Long tenantId, @RequestBody List<Long> numberRuleIds) {
        return sysTenantNumberRuleService.save(false, tenantId, numberRuleIds);
    }

    @ApiOperation("租户解绑所有发号器")
    @PostMapping("/{tenantId}/unbind_all")
    public ApiResult<Boolean> unbindAll(@PathVariable("tenantId") Long tenantId) {
        return sysTenantNumberRuleService.saveAll(false, tenantId);
    }

    @ApiOperation("分页查询租户的发号器")
    @PostMapping("/query_by_page")
    public ApiResult<PagingVO<SysTenantNumberRuleVO>> queryByPage(@RequestBody SysTenantNumberRuleQueryParamVO queryParamVO) {
        // Tenant and paging criteria travel in the body rather than the path, so this route has no
        // tenantId variable.
        return sysTenantNumberRuleService.queryByPage(queryParamVO);
    }
}
