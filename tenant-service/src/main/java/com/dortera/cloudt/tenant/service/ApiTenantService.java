package com.dortera.cloudt.tenant.service;

import com.dortera.cloudt.tenant.model.vo.ApiTenantVO;
import com.dortera.cloudt.tenant.model.vo.params.ApiTenantQueryParamVO;
import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.common.base.PagingVO;

import java.util.List;

import org.springframework.web.bind.annotation.RequestBody;

/**
 * Tenant queries and switching for the calling user. execSetCurrentTenant requires a login and
 * only accepts a tenant listed on that user.
 */
public interface ApiTenantService {

    /**
     * 查询所有租户
     *
     * @return List<ApiTenantVO>
     */
    ApiResult<List<ApiTenantVO>> queryAll();

    /**
     * 根据条件分页查询租户列表
     *
     * @param queryParamVO 查询条件
     * @return 分页查询结果
     */
    ApiResult<PagingVO<ApiTenantVO>> query(@RequestBody ApiTenantQueryParamVO queryParamVO);

    /**
     * 切换为指定租户,需已登录
     * 指定租户须为当前用户拥有的租户
     *
     * @param id 租户id
     * @return 是否切换成功
     */
    ApiResult<Boolean> execSetCurrentTenant(Long id);

}
