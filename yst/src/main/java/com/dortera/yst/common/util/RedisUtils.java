package com.dortera.yst.common.util;

import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisTemplate;

/**
 * Redis常用操作
 */
public class RedisUtils {

    private final RedisTemplate<String, Object> redisTemplate;

    public RedisUtils(RedisTemplate<String, Object> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    public Object get(String key) {
        // A null key returns null without calling Redis.
        return key == null ? null : redisTemplate.opsForValue().get(key);
    }

    public void set(String key, Object value) {
        redisTemplate.opsForValue().set(key, value);
    }

    /**
     * 写入并设置过期秒数，小于等于0则不过期
     */
    public void set(String key, Object value, long time) {
        set(key, value, time, TimeUnit.SECONDS);
    }

    public void set(String key, Object value, long time, TimeUnit timeUnit) {
        // A time of 0 or less stores the value with no expiry. A plain SET also clears any TTL the
        // key already had.
        if (time > 0) {
            redisTemplate.opsForValue().set(key, value, time, timeUnit);
        } else {
            set(key, value);
        }
    }

    /**
     * 取值并删除（原子操作）
     */
    public Object getAndDel(String key) {
        // Reading and deleting in one command means two callers can never both get the same value.
        return key == null ? null : redisTemplate.opsForValue().getAndDelete(key);
    }

    public void del(String key) {
        // Not null-guarded, unlike get.
        redisTemplate.delete(key);
    }
}
