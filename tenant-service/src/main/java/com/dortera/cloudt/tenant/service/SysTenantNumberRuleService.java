/*
 * Declares how number rules are tied to a tenant, for listed rule ids or for all rules at once,
 * each guided by a boolean bind argument, plus a paged query of the links.
 */
package com.dortera.cloudt.tenant.service;

import com.dortera.cloudt.tenant.model.vo.SysTenantNumberRuleVO;
import com.dortera.cloudt.tenant.model.vo.params.SysTenantNumberRuleQueryParamVO;
import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.common.base.PagingVO;

import java.util.List;

public interface SysTenantNumberRuleService {

    ApiResult<Boolean> save(boolean bind, Long tenantId, List<Long> numberRuleIds);

    /**
     * Same as save but without a rule id list.
     */
    ApiResult<Boolean> saveAll(boolean bind, Long tenantId);

    ApiResult<PagingVO<SysTenantNumberRuleVO>> queryByPage(SysTenantNumberRuleQueryParamVO queryParamVO);
}
