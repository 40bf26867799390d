package com.dortera.cloudt.authorization.api.provider.config;

import com.dortera.cloudt.authorization.api.client.config.AuthorizationProperties;
import com.dortera.cloudt.authorization.api.client.tool.RedisHelper;
import com.dortera.cloudt.authorization.api.provider.security.generator.ticket.TicketGenerator;
import com.dortera.cloudt.authorization.api.provider.provider.user.UserDetailManager;
import com.dortera.cloudt.authorization.api.provider.security.handler.sso.SsoTicketAuthenticationCallable;
import com.dortera.cloudt.authorization.api.provider.web.controller.SsoController;
import com.dortera.cloudt.authorization.sdk.config.AuthorizationSdkProperties;
import com.dortera.cloudt.authorization.sdk.sso.TicketResolver;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;

/**
 * 单点登录：ticket生成，配置了cookie域名时登录写入ticket
 */
public class SsoConfig {

    /**
     * The ticket lifetime is the token TTL from AuthorizationProperties, so changing tokenTtl
     * changes both.
     */
    @Bean
    @ConditionalOnMissingBean
    public TicketGenerator ticketGenerator(RedisHelper redisHelper, AuthorizationProperties authorizationProperties) {
        return new TicketGenerator(redisHelper, authorizationProperties.getTokenTtl());
    }

    /**
     * Login writes a ticket cookie only when cookie-domains is configured. Without it this bean is
     * never created.
     */
    @Bean
    @ConditionalOnProperty(prefix = "dortera.authorization.sdk.sso", name = "cookie-domains")
    public SsoTicketAuthenticationCallable ssoTicketAuthenticationCallable(AuthorizationSdkProperties sdkProperties,
                                                                           TicketGenerator ticketGenerator, TicketResolver ticketResolver) {
        return new SsoTicketAuthenticationCallable(sdkProperties, ticketGenerator, ticketResolver);
    }

    /**
     * The ticket endpoints exist only in oauth2_server mode, the same condition that
     * ServletOAuth2ServerConfig uses.
     */
    @Bean
    @ConditionalOnProperty(prefix = "dortera.authorization", name = "type", havingValue = "oauth2_server")
    public SsoController ssoController(TicketGenerator ticketGenerator, UserDetailManager userDetailManager) {
        return new SsoController(ticketGenerator, userDetailManager);
    }
}
