/*
 * Provides an Isolatable backed by the tenant isolate delegate with empty hooks. Every tenant,
 * null included, is accepted, beforeApply returns no custom parameter, and afterCompletion
 * discards the result and exception.
 */
package com.dortera.cloudt.tenant.provider;

import com.dortera.cloudt.tenant.config.support.AbstractTenantIsolateDelegate;
import com.dortera.yst.core.isolate.Isolatable;
import com.dortera.yst.system.dto.SysTenantDTO;

import java.util.concurrent.Callable;

public class TenantIsolate extends AbstractTenantIsolateDelegate<Object, Object, String> implements Isolatable {
    @Override
    protected boolean supportApply(SysTenantDTO tenant) {
        return true;
    }

    @Override
    protected String beforeApply(Callable<Object> runnable, SysTenantDTO tenant) {
        return null;
    }

    @Override
    protected void afterCompletion(Object result, String customParam, boolean useDefault, Exception exp) {
    }
}
