package com.dortera.yst.common.config.cache;

/**
 * 缓存key生成器
 */
public interface CacheKeyGenerator {

    /**
     * 计算实际使用的缓存key
     *
     * @param key 原始key
     * @return 实际key
     */
    String computeKey(String key);
}
