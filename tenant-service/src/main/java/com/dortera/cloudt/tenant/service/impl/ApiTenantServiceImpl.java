/*
 * Serves tenant data to the API layer and lets a logged-in user switch their current tenant.
 * Listing and paging go straight to SysTenantRepoProc. The switch reads the user from
 * SecurityContextUtil, checks the requested id against the tenants already held in that user's
 * details, and writes the updated user back.
 */
package com.dortera.cloudt.tenant.service.impl;

import cn.hutool.core.collection.CollUtil;

import com.dortera.cloudt.authorization.core.SecurityContextUtil;
import com.dortera.cloudt.tenant.model.vo.ApiTenantVO;
import com.dortera.cloudt.tenant.model.vo.params.ApiTenantQueryParamVO;
import com.dortera.cloudt.tenant.service.ApiTenantService;
import com.dortera.cloudt.tenant.service.repo.SysTenantRepoProc;
import com.dortera.yst.common.base.ApiCode;
import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.common.base.PagingVO;
import com.dortera.yst.common.exception.BusinessException;
import com.dortera.yst.core.annotation.TenantTransaction;
import com.dortera.yst.core.annotation.common.TenantIsolateType;
import com.dortera.yst.security.entity.GeneralUserDetails;
import com.dortera.yst.system.dto.SysTenantDTO;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@TenantTransaction(isolateType = TenantIsolateType.DEFAULT)
public class ApiTenantServiceImpl implements ApiTenantService {

    @Autowired
    private SysTenantRepoProc tenantRepoProc;

    @Override
    public ApiResult<List<ApiTenantVO>> queryAll() {
        List<ApiTenantVO> tenants = tenantRepoProc.allApi();
        return ApiResult.ok(tenants);
    }

    @Override
    public ApiResult<PagingVO<ApiTenantVO>> query(ApiTenantQueryParamVO queryParamVO) {
        PagingVO<ApiTenantVO> tenants = tenantRepoProc.queryApi(queryParamVO);
        return ApiResult.ok(tenants);
    }

    @Override
    public ApiResult<Boolean> execSetCurrentTenant(Long id) {
        GeneralUserDetails user = SecurityContextUtil.currentUser();
        if (user == null) {
            // A missing login is thrown as UNAUTHORIZED, while an unknown tenant is only a fail
            // result.
            throw new BusinessException(ApiCode.UNAUTHORIZED, "请先登录");
        }
        // 只能切换到当前用户拥有的租户
        SysTenantDTO tenant = null;
        // No repository is consulted; a null or empty tenant list leaves tenant null, so the call
        // ends in a fail result.
        if (CollUtil.isNotEmpty(user.getUser().getSysTenantDTOList())) {
            for (SysTenantDTO tenantVO : user.getUser().getSysTenantDTOList()) {
                // equals is called on the listed id, so a null id argument never matches.
                if (tenantVO.getId().equals(id)) {
                    tenant = tenantVO;
                    break;
                }
            }
        }

        if (tenant == null) {
            return ApiResult.fail("未找到对应的租户");
        }
        // The matched tenant becomes the user's current tenant, and the modified user is handed
        // back to SecurityContextUtil.
        user.getUser().setSysTenantVO(tenant);
        SecurityContextUtil.updateCurrentUser(user);
        return ApiResult.ok(true);
    }

}
