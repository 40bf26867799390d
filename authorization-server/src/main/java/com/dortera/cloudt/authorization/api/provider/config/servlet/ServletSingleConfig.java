package com.dortera.cloudt.authorization.api.provider.config.servlet;

import com.dortera.cloudt.authorization.api.client.config.security.AbstractServletSecurityConfig;
import com.dortera.cloudt.authorization.api.client.config.security.handler.DefaultAuthenticationFailureHandler;
import com.dortera.cloudt.authorization.api.provider.config.LoginSupportConfig;
import com.dortera.cloudt.authorization.api.provider.security.configurer.LoginFilterSecurityConfigurer;
import com.dortera.cloudt.authorization.api.provider.security.configurer.support.LoginFilterCustomizer;
import com.dortera.cloudt.authorization.api.provider.security.generator.token.TokenGenerator;
import com.dortera.cloudt.authorization.api.provider.security.handler.oauth2.server.OAuth2ServerAuthenticationSuccessHandler;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;

/**
 * 单体应用（dortera.authorization.type=single）：应用自身提供登录并签发令牌，不含OAuth2端点
 */
@ConditionalOnProperty(prefix = "dortera.authorization", name = "type", havingValue = "single")
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@Import(LoginSupportConfig.class)
public class ServletSingleConfig extends AbstractServletSecurityConfig {

    /**
     * The bean is registered under the name defaultSecurityFilterChain and is skipped when a bean
     * with that name already exists. An application can therefore replace the whole chain by
     * declaring its own bean with that name.
     */
    @Bean("defaultSecurityFilterChain")
    @ConditionalOnMissingBean(name = "defaultSecurityFilterChain")
    public SecurityFilterChain defaultSecurityFilterChain(HttpSecurity http, TokenGenerator tokenGenerator,
                                                          ObjectProvider<LoginFilterCustomizer<HttpSecurity>> loginFilterCustomizers) throws Exception {
        // Only the authorization properties are passed to the constructor. In single mode, tokens
        // come from the generator and the authentication callable that are set on the next lines.
        OAuth2ServerAuthenticationSuccessHandler successHandler =
                new OAuth2ServerAuthenticationSuccessHandler(null, authorizationProperties, null, null, null);
        successHandler.setTokenGenerator(tokenGenerator);
        successHandler.setAuthenticationCallable(super.getDelegateAuthenticationCallable());
        // The login filter is added on top of the base servlet setup. A successful login issues
        // tokens through the handler above, and a failed login goes to the default failure
        // handler.
        super.defaultSecurityConfig(http)
                .apply(new LoginFilterSecurityConfigurer<>(loginFilterCustomizers))
                .successHandler(successHandler)
                .failureHandler(new DefaultAuthenticationFailureHandler());
        // The chain is built only after every configurer has been applied, so later changes to
        // http are not included.
        return http.build();
    }
}
