package com.dortera.cloudt.authorization.api.provider.provider.rmi.support;

import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.supportdomain.provider.org.OrgUserEmpBuRpcService;
import com.dortera.yst.supportdomain.provider.org.dto.OrgUserEmpBuDTO;

import org.apache.dubbo.config.annotation.DubboReference;

/**
 * 组织域的远程调用
 */
public class RmiOrgUserEmpBuRpcService {

    /**
     * check=false keeps startup from failing when no provider is available yet; init=false defers
     * creating the reference until first use.
     */
    @DubboReference(check = false, init = false)
    private OrgUserEmpBuRpcService orgUserEmpBuRpcService;

    public ApiResult<OrgUserEmpBuDTO> findUserEmpBuInfoByUserId(Long userId) {
        return orgUserEmpBuRpcService.findUserEmpBuInfoByUserId(userId);
    }
}
