/*
 * Remote lookup of a user's employee and organization data by user id, wrapped in an ApiResult.
 */
package com.dortera.yst.supportdomain.provider.org;

import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.supportdomain.provider.org.dto.OrgUserEmpBuDTO;

/**
 * 组织域：用户的员工及组织信息（Dubbo）
 */
public interface OrgUserEmpBuRpcService {

    ApiResult<OrgUserEmpBuDTO> findUserEmpBuInfoByUserId(Long userId);
}
