package com.dortera.cloudt.tenant.config.support;

import com.dortera.cloudt.context.threadpool.support.ContextTransfer;
import com.dortera.cloudt.tenant.TenantClient;
import com.dortera.yst.system.dto.SysTenantDTO;

/**
 * 将当前租户传递到线程池的线程中
 */
public class TenantContextTransfer implements ContextTransfer<SysTenantDTO> {

    @Override
    public SysTenantDTO getContext() {
        // Captures the session tenant, which is null inside a default block. Worker threads then
        // get no tenant.
        return TenantClient.getSessionTenant();
    }

    @Override
    public void setContext(SysTenantDTO tenant) {
        // A null tenant leaves the worker thread's context untouched.
        if (tenant != null) {
            TenantContextHolder.setCurrentTenant(tenant);
        }
    }

    @Override
    public void clearContext() {
        TenantContextHolder.clearCurrentTenant();
    }
}
