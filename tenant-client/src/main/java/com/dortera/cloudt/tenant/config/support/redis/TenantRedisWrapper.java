/*
 * Gives the tenant Redis wrapper a delegate whose hooks add nothing. supportApply accepts every
 * tenant, null included, beforeApply yields a null custom parameter, and afterCompletion ignores
 * the result and any exception. TenantRequestUtil uses it to run tenant lookups through apply with
 * a null tenant.
 */
package com.dortera.cloudt.tenant.config.support.redis;

import com.dortera.cloudt.context.redis.RedisWrapper;
import com.dortera.cloudt.tenant.config.support.AbstractTenantIsolateDelegate;
import com.dortera.yst.system.dto.SysTenantDTO;

import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * @description 租户redis实现类
 **/
public class TenantRedisWrapper extends AbstractTenantIsolateDelegate<Object, Object, String> implements RedisWrapper<Object, Object> {

    private static final Logger log = LogManager.getLogger(TenantRedisWrapper.class);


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
