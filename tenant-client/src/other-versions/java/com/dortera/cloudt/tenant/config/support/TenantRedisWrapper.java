/*
 * Adapts Redis calls so that each one runs through TenantClient.useDefaultRedisKeyPrefix. Any
 * failure is logged and then rethrown as an unchecked exception.
 */
package com.dortera.cloudt.tenant.config.support;

import com.dortera.cloudt.context.redis.RedisWrapper;
import com.dortera.cloudt.tenant.TenantClient;

import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TenantRedisWrapper implements RedisWrapper<Object, Object> {

    private static final Logger log = LogManager.getLogger(TenantRedisWrapper.class);

    @Override
    public Object apply(Callable<Object> callable, Object subject) {
        try {
            return TenantClient.useDefaultRedisKeyPrefix(callable);
        } catch (Exception e) {
            log.error("redis调用失败", e);
            throw new RuntimeException("执行redis调用失败", e);
        }
    }

}
