/*
 * Resolves a tenant from the subject passed with a callable. It then runs the callable through
 * TransactionExecutor, with TenantSession set for either the default schema or that tenant's
 * schema. The subject may be a tenant, a security user, a system user DTO, a tenant id, or null.
 * Null, the inner admin user and operation-type tenants go to the default schema. Both paths save
 * the session state they change and restore it in finally, so nested calls unwind to the outer
 * setting.
 */
package com.dortera.cloudt.tenant.transaction;

import com.dortera.cloudt.context.transaction.TransactionWrapper;
import com.dortera.cloudt.tenant.TenantClient;
import com.dortera.cloudt.tenant.config.datasource.TenantSession;
import com.dortera.yst.common.constant.TenantType;
import com.dortera.yst.security.common.InnerUserEnum;
import com.dortera.yst.security.entity.GeneralUserDetails;
import com.dortera.yst.system.dto.SysTenantDTO;
import com.dortera.yst.system.vo.SysUserDTO;

import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.Assert;

public class TenantTransactionWrapper implements TransactionWrapper<Object, Object> {

    private static final Logger log = LogManager.getLogger(TenantTransactionWrapper.class);

    private final TransactionExecutor executor;

    public TenantTransactionWrapper(TransactionExecutor executor) {
        this.executor = executor;
    }

    @Override
    public Object apply(Callable<Object> runnable, Object subject) {
        SysTenantDTO tenant = null;
        if (subject instanceof SysTenantDTO) {
            tenant = (SysTenantDTO) subject;
        } else if (subject instanceof GeneralUserDetails) {
            GeneralUserDetails user = (GeneralUserDetails) subject;
            // The inner admin user maps to no tenant, which routes the call to the default schema.
            tenant = InnerUserEnum.ADMIN.getUsername().equals(user.getUsername()) ? null : user.getTenant();
        } else if (subject instanceof SysUserDTO) {
            SysUserDTO user = (SysUserDTO) subject;
            if (!InnerUserEnum.ADMIN.getUsername().equals(user.getUsername())) {
                tenant = user.getSysTenantVO();
            }
        } else if (subject instanceof Long) {
            // A Long is treated as a tenant id; if TenantClient returns null for it, the default
            // schema is used.
            tenant = TenantClient.getTenant((Long) subject);
        } else if (subject != null) {
            // Any other non-null type is rejected. A null subject leaves tenant null and so uses
            // the default schema.
            throw new IllegalArgumentException("未知参数类型");
        }
        // 默认数据库操作
        if (tenant == null || tenant.getType() == TenantType.OPERATION) {
            return applyDefaultSchema(runnable);
        }
        return applyTenantSchema(runnable, tenant);
    }

    private Object applyDefaultSchema(Callable<Object> runnable) {
        // Records whether the flag was already set, so that an outer default-schema scope is not
        // cleared on exit.
        boolean useDefaultSchema = TenantSession.getUseDefaultSchema();
        TenantSession.setUseDefaultSchema();
        try {
            return executor.execute(runnable);
        } catch (Exception e) {
            throw new RuntimeException("【租户】事务包装处理异常", e);
        } finally {
            if (!useDefaultSchema) {
                TenantSession.clearUseDefaultSchema();
            }
        }
    }

    private Object applyTenantSchema(Callable<Object> runnable, SysTenantDTO tenant) {
        boolean useDefaultSchema = TenantSession.getUseDefaultSchema();
        // A tenant call nested in a default-schema scope turns the flag off while it runs, and the
        // finally block turns it back on.
        if (useDefaultSchema) {
            TenantSession.clearUseDefaultSchema();
        }
        SysTenantDTO originalTenant = TenantSession.getCurrentTenant();
        Assert.notNull(tenant, "租户不存在");
        TenantSession.setCurrentTenant(tenant);
        try {
            return executor.execute(runnable);
        } catch (Exception e) {
            throw new RuntimeException("【租户】事务包装处理异常", e);
        } finally {
            // Restores the previous tenant, or removes it when none was set. For example, a call
            // for tenant B made inside tenant A ends with A current again.
            if (originalTenant == null) {
                TenantSession.clearCurrent();
            } else {
                TenantSession.setCurrentTenant(originalTenant);
            }
            if (useDefaultSchema) {
                TenantSession.setUseDefaultSchema();
            }
        }
    }

}
