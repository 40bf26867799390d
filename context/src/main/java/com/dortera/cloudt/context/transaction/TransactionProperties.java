package com.dortera.cloudt.context.transaction;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 事务配置
 */
@Data
@ConfigurationProperties(prefix = "dortera.transaction")
public class TransactionProperties {

    /**
     * 是否启用
     */
    private Boolean enable = false;

    /**
     * 事务切点，如：* com.dortera..service..*.*(..)
     */
    private String pointcut = "* com.dortera..service..*.*(..)";

    /**
     * 事务超时时间
     */
    private Duration timeout = Duration.ofSeconds(30);

    /**
     * 需要开启事务的方法前缀
     */
    private Set<String> requiredMethodPrefix = new HashSet<>();

    /**
     * 只读事务的方法前缀
     */
    private Set<String> readonlyMethodPrefix = new HashSet<>();
}
