/*
 * Adds tenant information to a logged-in user when multi-tenancy is enabled. It loads the tenants
 * the user belongs to and stores that list on the user, then picks one as the user's active
 * tenant. If a tenant context is already set, that tenant must be one of the user's tenants, or
 * the login fails with a business error. Otherwise a default tenant is chosen from the list.
 */
package com.dortera.cloudt.tenant.provider;

import cn.hutool.core.collection.CollUtil;

import com.dortera.cloudt.tenant.TenantClient;
import com.dortera.cloudt.tenant.service.SysTenantService;
import com.dortera.yst.common.constant.TenantType;
import com.dortera.yst.common.exception.BusinessException;
import com.dortera.yst.core.provider.tenant.TenantClientProvider;
import com.dortera.yst.system.dto.SysTenantDTO;
import com.dortera.yst.system.spi.SysUserLoginSpi;
import com.dortera.yst.system.vo.SysUserDTO;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>Title: SysUserLoginTenantProvider </p>
 * <p>Description: 登陆用户的租户信息加载 </p>
 */
public class SysUserLoginTenantProvider implements SysUserLoginSpi {

    @Autowired
    private SysTenantService tenantService;
    @Autowired
    private TenantClientProvider tenantClientProvider;

    @Override
    public String getServiceName() {
        return "租户信息服务";
    }

    @Override
    public void expendLoginUserInfo(SysUserDTO user) {
        // When tenancy is disabled, the user object is left untouched.
        if (!tenantClientProvider.enabledTenant()) {return;}
        // 查询用户所属租户集合
        List<SysTenantDTO> tenants = tenantService.queryTenantDtoOfUser(user.getId()).getData();
        // CollUtil.isEmpty also treats a null list as empty, so a user with no tenants gets
        // neither a tenant list nor an active tenant.
        if (CollUtil.isEmpty(tenants)) {
            return;
        }
        user.setSysTenantDTOList(tenants);
        // 获取当前租户上下文
        SysTenantDTO currentTenant = TenantClient.getCurrentTenant();
        if (currentTenant == null) {
            // 先走默认的方法：若用户只属于一个租户，设置为当前用户所属租户；若有多个租户，则优先运营租户
            expendLoginUserInfoForDefault(user, tenants);
        }else {
            // 在所属租户中匹配当前租户
            SysTenantDTO tenant = tenants.stream()
                    .filter(t -> t.getId().longValue() == currentTenant.getId().longValue())
                    .findAny()
                    .orElseThrow(() -> new BusinessException("在该租户下未查询到用户信息"));
            // This is reached only when a tenant with the context's id was found. Ids are compared
            // as primitive long values, so equal ids held in different Long objects still match.
            user.setSysTenantVO(tenant);
        }
    }

    /**
     * 默认情况 当用户没有选择租户时
     * 若用户只属于一个租户，设置为当前用户所属租户；若有多个租户，则优先运营租户
     */
    private void expendLoginUserInfoForDefault(SysUserDTO user, List<SysTenantDTO> tenants) {
        // This guard repeats the caller's empty check, so the size checks below always see at
        // least one tenant.
        if (tenants.isEmpty()) {return;}
        // A user in exactly one tenant, of any type, gets that tenant as the active one.
        if (tenants.size() == 1) {
            user.setSysTenantVO(tenants.get(0));
            return;
        }
        // With several tenants, any tenant of type OPERATION is taken. If more than one matches,
        // findAny gives no guarantee about which.
        Optional<SysTenantDTO> tenantOperation = tenants.stream()
                .filter(t -> TenantType.OPERATION.equals(t.getType()))
                .findAny();
        // If no tenant is an operation tenant, the active tenant stays unset, although the full
        // list was already stored on the user.
        tenantOperation.ifPresent(user::setSysTenantVO);
    }
}
