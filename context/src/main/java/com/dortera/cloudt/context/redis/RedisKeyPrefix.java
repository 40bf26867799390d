package com.dortera.cloudt.context.redis;

import org.springframework.lang.NonNull;

/**
 * <p>
 *   Redis key前缀
 * </p>
 */
public interface RedisKeyPrefix {

    /**
     * Implementations must not return null, so callers skip null checks.
     */
    @NonNull
    String getKeyPrefix();


}
