package com.dortera.cloudt.authorization.api.client.client.config;

import java.time.Duration;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * OAuth客户端配置
 */
@Data
@ConfigurationProperties(prefix = "dortera.authorization.client")
public class OAuthClientProperties {

    /** 请求授权服务的读超时 */
    private Duration readTimeout;

    /** 颁发token时指定的用户 */
    private String specifiedUser;

    /** 请求授权服务的客户端密钥 */
    private String clientSecret;
}
