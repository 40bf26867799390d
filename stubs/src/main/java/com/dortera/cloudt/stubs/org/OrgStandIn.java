// Stand-in: the platform's org/employee service (OrgUserEmpBuRpcService, called over Dubbo), answering from its own data.
package com.dortera.cloudt.stubs.org;

import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.supportdomain.provider.org.OrgUserEmpBuRpcService;
import com.dortera.yst.supportdomain.provider.org.dto.OrgUserEmpBuDTO;

import java.util.List;
import java.util.Map;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService
public class OrgStandIn implements OrgUserEmpBuRpcService {

    /** 用户ID → 员工ID、所属组织 */
    private static final Map<Long, Long[]> EMPLOYEES = Map.of(1L, new Long[]{1001L, 10L});

    @Override
    public ApiResult<OrgUserEmpBuDTO> findUserEmpBuInfoByUserId(Long userId) {
        Long[] emp = EMPLOYEES.get(userId);
        if (emp == null) {
            return ApiResult.ok(null);
        }
        OrgUserEmpBuDTO dto = new OrgUserEmpBuDTO();
        dto.setUserId(userId);
        dto.setEmpId(emp[0]);
        dto.setEmpBuIds(List.of(emp[1]));
        dto.setHeadOuCode("HQ");
        dto.setHeadOuName("总部");
        return ApiResult.ok(dto);
    }
}
