package com.dortera.cloudt.authorization.api.provider.security.configurer;

import com.dortera.cloudt.authorization.api.provider.security.configurer.filter.OAuth2AuthorizationCodeStateAuthenticationFilter;

import org.springframework.security.config.annotation.web.HttpSecurityBuilder;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.config.ProviderSettings;
import org.springframework.security.oauth2.server.authorization.web.OAuth2AuthorizationEndpointFilter;

/**
 * 添加根据授权码请求state参数认证的过滤器，位于授权端点过滤器之前
 */
public class OAuth2AuthorizationCodeStateFilterSecurityConfigurer<H extends HttpSecurityBuilder<H>>
        extends AbstractHttpConfigurer<OAuth2AuthorizationCodeStateFilterSecurityConfigurer<H>, H> {

    @Override
    public void configure(H http) {
        // Needs the ProviderSettings and OAuth2AuthorizationService shared objects. They are read
        // in configure, after other configurers have registered them.
        OAuth2AuthorizationCodeStateAuthenticationFilter filter = new OAuth2AuthorizationCodeStateAuthenticationFilter(
                http.getSharedObject(ProviderSettings.class).getAuthorizationEndpoint(), http.getSharedObject(OAuth2AuthorizationService.class));
        // Runs before the authorization endpoint filter so the state check happens first.
        http.addFilterBefore(postProcess(filter), OAuth2AuthorizationEndpointFilter.class);
    }
}
