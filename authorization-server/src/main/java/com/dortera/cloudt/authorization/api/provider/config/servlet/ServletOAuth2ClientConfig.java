package com.dortera.cloudt.authorization.api.provider.config.servlet;

import com.dortera.cloudt.authorization.api.client.config.AuthorizationProperties;
import com.dortera.cloudt.authorization.api.client.config.support.AuthenticationCache;
import com.dortera.cloudt.authorization.api.provider.provider.oauth2.client.OAuth2ClientProvider;
import com.dortera.cloudt.authorization.api.provider.provider.oauth2.client.support.userresolver.DefaultOAuth2CLientUserResolver;
import com.dortera.cloudt.authorization.api.provider.provider.user.UserDetailManager;
import com.dortera.cloudt.authorization.api.provider.security.generator.token.TokenGenerator;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;

/**
 * 对接外部OAuth2服务端的客户端配置
 */
public class ServletOAuth2ClientConfig {

    /**
     * This is imported only by ServletOAuth2ServerConfig, so it exists only in oauth2_server mode.
     * A user-defined OAuth2ClientProvider replaces it.
     */
    @Bean
    @ConditionalOnMissingBean
    public OAuth2ClientProvider oAuth2ClientProvider(AuthorizationProperties authorizationProperties, TokenGenerator tokenGenerator,
                                                     AuthenticationCache authenticationCache, ObjectProvider<UserDetailManager> userDetailManager) {
        OAuth2ClientProvider provider = new OAuth2ClientProvider(authorizationProperties);
        provider.setTokenGenerator(tokenGenerator);
        provider.setAuthenticationCache(authenticationCache);
        // The default user resolver is set only when a UserDetailManager bean exists. Otherwise
        // none is set here.
        userDetailManager.ifAvailable(manager -> provider.setDefaultUserResolver(new DefaultOAuth2CLientUserResolver(manager)));
        return provider;
    }
}
