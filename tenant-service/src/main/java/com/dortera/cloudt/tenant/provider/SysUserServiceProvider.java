/*
 * Keeps tenant-user links in step with the user lifecycle hooks when multi-tenancy is enabled.
 * Before a user is added, a requested tenant is checked to exist. After an add or update, the user
 * is bound to a tenant, and on delete the user is unbound. The target tenant is the request's
 * tenant id when one is given. Otherwise obtainCurrentTenant resolves it from the session tenant,
 * then the tenant context, then the logged-in user's own tenant. Binding logs and skips when no
 * tenant is found, but unbinding throws.
 */
package com.dortera.cloudt.tenant.provider;

import cn.hutool.core.util.ObjectUtil;

import com.dortera.cloudt.tenant.TenantClient;
import com.dortera.cloudt.tenant.service.SysTenantService;
import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.common.exception.BusinessException;
import com.dortera.yst.core.provider.tenant.TenantClientProvider;
import com.dortera.cloudt.authorization.core.SecurityContextUtil;
import com.dortera.yst.security.entity.GeneralUserDetails;
import com.dortera.yst.system.dto.SysTenantDTO;
import com.dortera.yst.system.param.SysUserNewParam;
import com.dortera.yst.system.spi.SysUserServiceSpi;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>Title: SysUserServiceProvider </p>
 * <p>Description: 租户后置逻辑处理 </p>
 *
 */
public class SysUserServiceProvider implements SysUserServiceSpi {

    private static final Logger log = LogManager.getLogger(SysUserServiceProvider.class);
    @Autowired
    private SysTenantService tenantService;
    @Autowired
    private TenantClientProvider tenantClientProvider;

    @Override
    public String getServiceName() {
        return "租户管理";
    }

    @Override
    public void beforeUserAdd(SysUserNewParam userNewParam) {
        if (!tenantClientProvider.enabledTenant()) {
            return;
        }
        // With no tenant id there is nothing to check. afterUserAdd will then bind the user to the
        // current tenant instead.
        Long sysTenantId = userNewParam.getTenantId();
        if (sysTenantId == null) {return;}
        ApiResult<Boolean> result = tenantService.exists(sysTenantId);
        // The check passes unless the result is null or its data is FALSE. A result whose data is
        // null therefore counts as an existing tenant.
        if (result != null && !Boolean.FALSE.equals(result.getData())) {
            return;
        }
        throw new BusinessException("租户不存在");
    }

    @Override
    public void afterUserAdd(SysUserNewParam userNewParam, Long sysUserId) {
        if (!tenantClientProvider.enabledTenant()) {
            return;
        }
        Long sysTenantId = userNewParam.getTenantId();
        // No explicit tenant: obtainCurrentTenant decides, and may return none.
        if (sysTenantId == null) {
            // 若传入的租户为空，获取当前用户所属租户
            // 若未获取到所属租户，将跳过绑定租户关系
            GeneralUserDetails user = SecurityContextUtil.currentUser();
            bindTenantUser(user, sysUserId);
        }else {
            // 绑定租户用户
            tenantService.updateUserBindTenant(sysUserId, sysTenantId);
        }
    }

    @Override
    public void afterUserUpdate(Long sysUserId) {
        if (!tenantClientProvider.enabledTenant()) {
            return;
        }
        // 根据选择的租户、用户，在租户用户关系表中新增一条记录
        //     或根据租户、用户更新
        // 若未获取到目标租户，将跳过绑定租户关系
        GeneralUserDetails user = SecurityContextUtil.currentUser();
        // Updates carry no tenant parameter, so the user is always bound to the current tenant
        // when one is resolved.
        bindTenantUser(user, sysUserId);
    }

    @Override
    public void afterUserDelete(Long sysUserId) {
        if (!tenantClientProvider.enabledTenant()) {
            return;
        }
        GeneralUserDetails user = SecurityContextUtil.currentUser();
        unbindTenantUser(user, sysUserId);
    }

    /** 绑定租户用户关系 */
    private void bindTenantUser(GeneralUserDetails currentUser, Long sysUserId) {
        // Logged and skipped rather than thrown, so a user add or update is not aborted here.
        if (sysUserId == null) {
            log.info("用户绑定租户失败，用户ID为空");
            return;
        }
        // 获取需要绑定的目标租户
        SysTenantDTO tenant = obtainCurrentTenant(currentUser);
        if (tenant == null) {
            log.info("没有获取到所属租户，无需绑定");
            return;
        }
        // The actual link write is delegated to the tenant service, keyed by user id and tenant
        // id.
        tenantService.updateUserBindTenant(sysUserId, tenant.getId());
    }

    /** 删除租户用户关系 */
    private void unbindTenantUser(GeneralUserDetails currentUser, Long sysUserId) {
        // With no current user, the delete proceeds without removing any tenant link.
        if (currentUser == null) {return;}
        // Administrators and operation users are rejected before any tenant lookup, which also
        // stops the delete hook.
        if (currentUser.isSystemAdmin() || currentUser.isOperation()) {
            throw new BusinessException("请使用租户管理员删除租户");
        }
        // 获取需要删除的目标租户
        SysTenantDTO tenant = obtainCurrentTenant(currentUser);
        if (tenant == null) {
            throw new BusinessException("未知当前用户所属租户");
        }
        // Only the link to the resolved tenant is removed. Links to other tenants are untouched.
        tenantService.updateUserUnbindTenant(sysUserId, tenant.getId());
    }

    private SysTenantDTO obtainCurrentTenant(GeneralUserDetails currentUser) {
        // Java evaluates both arguments, so both TenantClient calls are made. The session tenant
        // wins whenever it is non-null.
        SysTenantDTO tenant = ObjectUtil.defaultIfNull(TenantClient.getSessionTenant(), TenantClient.getCurrentTenant());
        // The user's own tenant is the last fallback, used only when both session and context are
        // empty.
        if (tenant == null) {
            if (currentUser == null) {
                log.warn("当前用户不存在，租户上下文为空，绑定租户用户失败！");
                return null;
            }else if (currentUser.isSystemAdmin() || currentUser.isOperation()) {
                // 管理员不绑定租户
                return null;
            }
            // 当前用户所属租户
            tenant = currentUser.getTenant();
        }
        // This may still be null when a regular user has no tenant. bindTenantUser then skips, and
        // unbindTenantUser throws.
        return tenant;
    }


}
