package com.dortera.cloudt.authorization.sdk.config;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 认证服务SDK自动装配
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(AuthorizationSdkProperties.class)
public class AuthorizationSdkAutoConfiguration {
}
