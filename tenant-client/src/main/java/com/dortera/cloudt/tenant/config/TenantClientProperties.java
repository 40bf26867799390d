package com.dortera.cloudt.tenant.config;

import java.time.Duration;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 租户客户端配置
 */
@Data
@ConfigurationProperties(prefix = "dortera.tenant.client")
public class TenantClientProperties {

    /**
     * 租户的根域名, 子域名即租户域名; 为空时不按域名解析租户
     */
    private String tenantDomain;

    /**
     * 租户请求拦截的路径
     */
    private String pathPattern = "/**";

    /**
     * 同步租户数据库失败时的重试次数
     */
    private int syncDbRetryTimes = 3;

    /**
     * 重试间隔
     */
    private Duration retryInterval = Duration.ofSeconds(10);
}
