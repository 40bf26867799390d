package com.dortera.cloudt.context.redis;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Redis配置
 */
@Data
@ConfigurationProperties(prefix = "dortera.redis")
public class CloudtRedisProperties {

    /**
     * key的前缀
     */
    private String prefix;
}
