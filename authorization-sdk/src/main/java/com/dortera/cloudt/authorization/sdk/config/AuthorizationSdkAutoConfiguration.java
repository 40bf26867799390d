/*
 * Spring Boot auto-configuration that binds the SDK properties and supplies a default cookie-based
 * TicketResolver. Only when an SSO authorize endpoint is configured does it also register
 * CloudtSsoFilter, ahead of Spring Security's filter chain, wired with the resolver and any
 * SsoProvider the application defines.
 */
package com.dortera.cloudt.authorization.sdk.config;

import com.dortera.cloudt.authorization.sdk.config.security.configurer.filter.CloudtSsoFilter;
import com.dortera.cloudt.authorization.sdk.sso.SsoProvider;
import com.dortera.cloudt.authorization.sdk.sso.TicketResolver;
import com.dortera.cloudt.authorization.sdk.sso.impl.CookieTicketResolver;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.security.SecurityProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 认证服务SDK自动装配
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(AuthorizationSdkProperties.class)
public class AuthorizationSdkAutoConfiguration {

    /**
     * Backs off when the application declares its own TicketResolver, so custom ticket storage
     * replaces the cookie one in the filter as well.
     */
    @Bean
    @ConditionalOnMissingBean
    public TicketResolver ticketResolver(AuthorizationSdkProperties sdkProperties) {
        return new CookieTicketResolver(sdkProperties);
    }

    /**
     * 配置了单点认证地址时注册，在安全过滤器之前执行
     */
    @Bean
    @ConditionalOnProperty(prefix = "dortera.authorization.sdk.sso", name = "authorize-endpoint")
    public FilterRegistrationBean<CloudtSsoFilter> cloudtSsoFilter(AuthorizationSdkProperties sdkProperties, TicketResolver ticketResolver,
                                                                   ObjectProvider<SsoProvider> ssoProvider) {
        CloudtSsoFilter filter = new CloudtSsoFilter(sdkProperties);
        filter.setTicketResolver(ticketResolver);
        // getIfAvailable yields null when no SsoProvider bean exists, and the filter then accepts
        // any ticket-verified user without application-specific login.
        filter.setSsoProvider(ssoProvider.getIfAvailable());
        FilterRegistrationBean<CloudtSsoFilter> registration = new FilterRegistrationBean<>(filter);
        // One below Spring Security's default order, so this filter runs first and can answer the
        // SSO endpoints before any security rule applies to them.
        registration.setOrder(SecurityProperties.DEFAULT_FILTER_ORDER - 1);
        return registration;
    }
}
