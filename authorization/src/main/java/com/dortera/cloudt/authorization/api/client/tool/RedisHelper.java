package com.dortera.cloudt.authorization.api.client.tool;

import com.dortera.yst.common.util.RedisUtils;

import java.util.function.Function;

/**
 * 认证服务的redis操作
 */
public class RedisHelper {

    private final RedisUtils redisUtils;

    public RedisHelper(RedisUtils redisUtils) {
        this.redisUtils = redisUtils;
    }

    /**
     * Runs the callback with the wrapped RedisUtils and returns its result unchanged.
     */
    public <T> T execute(Function<RedisUtils, T> function) {
        return function.apply(redisUtils);
    }
}
