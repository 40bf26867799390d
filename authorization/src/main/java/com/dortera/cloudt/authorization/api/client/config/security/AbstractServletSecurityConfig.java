package com.dortera.cloudt.authorization.api.client.config.security;

import com.dortera.cloudt.authorization.api.client.config.AuthorizationProperties;
import com.dortera.cloudt.authorization.api.client.config.security.configurer.DefaultAuthorizationConfigurer;
import com.dortera.cloudt.authorization.api.client.config.security.handler.DefaultAccessDeniedHandler;
import com.dortera.cloudt.authorization.api.client.config.security.handler.DefaultAuthenticationEntryPointHandler;
import com.dortera.cloudt.authorization.api.client.config.security.handler.DelegateAuthenticationCallable;
import com.dortera.cloudt.authorization.api.client.config.support.AuthenticationCache;
import com.dortera.cloudt.authorization.api.client.config.support.AuthenticationCallable;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.oauth2.server.resource.OAuth2ResourceServerConfigurer;

/**
 * servlet应用的安全配置基类：所有请求需认证，Bearer JWT认证，令牌续期
 */
public abstract class AbstractServletSecurityConfig {

    /**
     * Set either by field injection or through the protected constructor.
     */
    @Autowired
    protected AuthorizationProperties authorizationProperties;
    /**
     * The cache is optional. When no bean exists, getIfAvailable yields null and
     * DefaultAuthorizationConfigurer then adds no renewal filter.
     */
    @Autowired
    private ObjectProvider<AuthenticationCache> authenticationCache;
    /**
     * Resolved lazily, so callables defined after this config are still picked up at call time.
     */
    @Autowired
    private ObjectProvider<AuthenticationCallable> authenticationCallables;

    protected AbstractServletSecurityConfig() {
    }

    protected AbstractServletSecurityConfig(AuthorizationProperties authorizationProperties) {
        this.authorizationProperties = authorizationProperties;
    }

    /**
     * Every request must be authenticated. Unauthenticated requests get the login redirect or a
     * 401, and denied ones get a 403 JSON body.
     */
    protected HttpSecurity defaultSecurityConfig(HttpSecurity http) throws Exception {
        http.authorizeHttpRequests(requests -> requests.anyRequest().authenticated())
                .exceptionHandling(configurer -> configurer
                        .authenticationEntryPoint(new DefaultAuthenticationEntryPointHandler(authorizationProperties.getLoginPage()))
                        .accessDeniedHandler(new DefaultAccessDeniedHandler()))
                .oauth2ResourceServer(oauth2ResourceServer())
                .apply(new DefaultAuthorizationConfigurer<>(authorizationProperties, authenticationCache.getIfAvailable()));
        // Only an explicit false disables CSRF. A missing value leaves Spring's CSRF protection
        // on.
        if (Boolean.FALSE.equals(authorizationProperties.getCsrfEnabled())) {
            http.csrf().disable();
        }
        corsConfiguration(http);
        return http;
    }

    /**
     * 资源服务器：校验Bearer JWT
     */
    protected Customizer<OAuth2ResourceServerConfigurer<HttpSecurity>> oauth2ResourceServer() {
        return configurer -> configurer.jwt(Customizer.withDefaults())
                .authenticationEntryPoint(new DefaultAuthenticationEntryPointHandler(authorizationProperties.getLoginPage()))
                .accessDeniedHandler(new DefaultAccessDeniedHandler());
    }

    /**
     * Hook for subclasses. The default enables CORS with Spring's standard lookup of a CORS
     * configuration bean.
     */
    protected void corsConfiguration(HttpSecurity http) throws Exception {
        http.cors(Customizer.withDefaults());
    }

    /**
     * Returns a new delegate on each call. It reads the current set of callables whenever it runs.
     */
    protected DelegateAuthenticationCallable getDelegateAuthenticationCallable() {
        return DelegateAuthenticationCallable.getInstance(authenticationCallables);
    }
}
