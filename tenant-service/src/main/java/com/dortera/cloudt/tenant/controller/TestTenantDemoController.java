/*
 * Test endpoints under /test/tenant/demo. They save and list demo records through TestDemoService
 * and return the full tenant list from an optional TenantProvider. The @Api hidden flag keeps the
 * controller out of the generated documentation.
 */
package com.dortera.cloudt.tenant.controller;

import com.dortera.cloudt.tenant.model.vo.TestDemoVO;
import com.dortera.cloudt.tenant.model.vo.params.TestDemoSaveVO;
import com.dortera.cloudt.tenant.provider.TenantProvider;
import com.dortera.cloudt.tenant.service.TestDemoService;
import com.dortera.yst.common.base.ApiResult;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Collections;
import java.util.List;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "租户数据测试", hidden = true)
@RestController
@RequestMapping(value = "/test/tenant/demo", produces = MediaType.APPLICATION_JSON_VALUE)
public class TestTenantDemoController {

    @Autowired
    private TestDemoService demoService;

    /**
     * Optional dependency: when no TenantProvider bean exists, the field stays null instead of
     * failing startup.
     */
    @Autowired(required = false)
    private TenantProvider tenantProvider;

    @ApiOperation("测试租户保存数据")
    @PostMapping("/save")
    public ApiResult<Long> save(@RequestBody @Valid TestDemoSaveVO saveVO) {
        return demoService.save(saveVO);
    }

    @ApiOperation("测试租户查询所有数据")
    @GetMapping("/queryAll")
    public ApiResult<List<TestDemoVO>> query() {
        return demoService.queryAll();
    }

    @GetMapping("/allTenant")
    public Object getAllTenant() {
        // Returns an empty map when no provider was injected, avoiding a NullPointerException. The
        // return type is Object so either result serializes.
        return tenantProvider == null ? Collections.emptyMap() : tenantProvider.getAllTenant();
    }
}
