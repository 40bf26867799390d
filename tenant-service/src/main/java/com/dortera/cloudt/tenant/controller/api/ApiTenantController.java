/*
 * Exposes read-only tenant lookups over HTTP as JSON under /api/tenant, passing each request
 * straight to ApiTenantService and returning its ApiResult unchanged. The GET endpoint lists every
 * tenant, while the POST endpoint reads paging and filter criteria from a JSON body and returns
 * one page.
 */
package com.dortera.cloudt.tenant.controller.api;

import com.dortera.cloudt.tenant.model.vo.ApiTenantVO;
import com.dortera.cloudt.tenant.model.vo.params.ApiTenantQueryParamVO;
import com.dortera.cloudt.tenant.service.ApiTenantService;
import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.common.base.PagingVO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/tenant", produces = MediaType.APPLICATION_JSON_VALUE)
@Api(value = "租户API", tags = "API接口")
public class ApiTenantController {

    /**
     * Spring injects this on the field, and it is the controller's only state, so both handlers
     * share just this service.
     */
    @Autowired
    private ApiTenantService tenantService;

    @ApiOperation("获取所有租户信息")
    @GetMapping("/all")
    public ApiResult<List<ApiTenantVO>> queryAll() {
        return tenantService.queryAll();
    }

    @ApiOperation("分页查询租户信息")
    @PostMapping("/query")
    public ApiResult<PagingVO<ApiTenantVO>> query(@RequestBody ApiTenantQueryParamVO queryParamVO) {
        return tenantService.query(queryParamVO);
    }

}
