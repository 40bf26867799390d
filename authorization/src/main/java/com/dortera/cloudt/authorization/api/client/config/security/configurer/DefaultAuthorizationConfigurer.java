/*
 * Adds this module's token handling to a Spring Security `HttpSecurity` build. During `init`, the
 * configurer publishes `AuthorizationProperties` as a shared object. During `configure`, it adds a
 * bearer-token filter before `BasicAuthenticationFilter`, together with a matching authentication
 * provider, and a token-renewal filter after `AuthorizationFilter`. The bearer filter is skipped
 * when Spring's resource-server `BearerTokenAuthenticationToken` class is on the classpath, unless
 * `needBearerTokenAuthenticationFilter(true)` was called. The renewal filter is added only when an
 * `AuthenticationCache` was given. The fluent setters must be called before the builder reaches
 * `configure`, because both filters are built there.
 */
package com.dortera.cloudt.authorization.api.client.config.security.configurer;

import com.dortera.cloudt.authorization.api.client.config.AuthorizationProperties;
import com.dortera.cloudt.authorization.api.client.config.security.configurer.filter.AccessTokenRenewalFilter;
import com.dortera.cloudt.authorization.api.client.config.security.configurer.filter.BearerTokenAuthenticationFilter;
import com.dortera.cloudt.authorization.api.client.config.security.configurer.provider.BearerTokenAuthenticationProvider;
import com.dortera.cloudt.authorization.api.client.config.security.handler.DefaultAuthenticationEntryPointHandler;
import com.dortera.cloudt.authorization.api.client.config.support.AuthenticationCache;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.web.HttpSecurityBuilder;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.access.intercept.AuthorizationFilter;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.util.Assert;

/**
 * 默认登录授权配置
 */
public class DefaultAuthorizationConfigurer<H extends HttpSecurityBuilder<H>>
        extends AbstractHttpConfigurer<DefaultAuthorizationConfigurer<H>, H> {

    private static final Logger log = LogManager.getLogger(DefaultAuthorizationConfigurer.class);

    private final AuthorizationProperties authorizationProperties;
    private final AuthenticationCache authenticationCache;
    /**
     * Set through `authenticationEntryPoint(...)`; if still null when the bearer filter is built,
     * it is replaced once by a default handler built from the configured login page.
     */
    private AuthenticationEntryPoint authenticationEntryPoint;

    /**
     * Constructs a new {@link DefaultAuthorizationConfigurer}
     *
     * @param authorizationProperties authorizationProperties
     * @param authenticationCache authenticationCache
     */
    public DefaultAuthorizationConfigurer(AuthorizationProperties authorizationProperties,
                                          AuthenticationCache authenticationCache) {
        this.authorizationProperties = authorizationProperties;
        this.authenticationCache = authenticationCache;
    }

    /**
     * Consulted only when Spring's resource-server token class is present; without that class the
     * custom bearer filter is added regardless of this flag.
     */
    private boolean needBearerTokenAuthenticationFilter = false;

    @Override
    public void init(H builder) throws Exception {
        // Both filters later read these properties (login page, renewal settings), so a missing
        // instance fails here at `init` rather than during `configure`.
        Assert.notNull(authorizationProperties, "AuthorizationProperties为空");
        builder.setSharedObject(AuthorizationProperties.class, authorizationProperties);
        super.init(builder);
    }

    @Override
    public void configure(H builder) throws Exception {
        // Each filter is positioned by its anchor filter, so the bearer filter runs early in the
        // chain and the renewal filter runs near its end, whatever the order of these two calls.
        addBearerTokenAuthenticationFilter(builder);
        addAccessTokenRenewalFilter(builder);
        super.configure(builder);
    }

    /**
     * 是否需要BearerTokenAuthenticationFilter,默认false
     * <p>
     * 引入依赖包后，优先使用spring的验证方式
     *
     * @param needBearerTokenAuthenticationFilter
     *            需要BearerTokenAuthenticationFilter
     * @return DefaultAuthorizationConfigurer
     */
    public DefaultAuthorizationConfigurer<H> needBearerTokenAuthenticationFilter(
            boolean needBearerTokenAuthenticationFilter) {
        this.needBearerTokenAuthenticationFilter = needBearerTokenAuthenticationFilter;
        return this;
    }

    /**
     * 设置AuthenticationEntryPoint
     *
     * @param authenticationEntryPoint
     *            AuthenticationEntryPoint
     * @return DefaultAuthorizationConfigurer
     */
    public DefaultAuthorizationConfigurer<H> authenticationEntryPoint(
            AuthenticationEntryPoint authenticationEntryPoint) {
        this.authenticationEntryPoint = authenticationEntryPoint;
        return this;
    }

    private void addAccessTokenRenewalFilter(H http) {
        // Without a cache there is nothing to extend, so renewal is switched off entirely.
        if(authenticationCache == null) {
            return;
        }
        AccessTokenRenewalFilter filter = new AccessTokenRenewalFilter(authorizationProperties, authenticationCache);
        // Placed after `AuthorizationFilter`, so only requests that passed the authorization check
        // reach the renewal step.
        http.addFilterAfter(filter, AuthorizationFilter.class);
    }

    private void addBearerTokenAuthenticationFilter(H http) {
        // 判断是否有spring security 含有BearerTokenAuthenticationToken的版本
        try {
            // `Class.forName` throws `ClassNotFoundException` when the resource-server module is
            // absent; the empty catch below swallows it, and execution falls through to install
            // the custom filter.
            Class.forName("org.springframework.security.oauth2.server.resource.BearerTokenAuthenticationToken");
            log.debug("已存在BearerTokenAuthenticationFilter");
            // The class is present and no override was requested, so nothing is added and Spring's
            // own bearer-token support is left to handle requests.
            if (!needBearerTokenAuthenticationFilter) {
                return;
            }
        } catch (Exception ignored) {
        }
        // Read at `configure` time, when the builder has already shared the
        // `AuthenticationManager` that the provider registered below feeds into.
        AuthenticationManager authenticationManager = http.getSharedObject(AuthenticationManager.class);
        BearerTokenAuthenticationFilter filter = new BearerTokenAuthenticationFilter(authenticationManager);
        if (authenticationEntryPoint == null) {
            // Stored back into the field, so a later call reuses the same default instead of
            // building another.
            authenticationEntryPoint = new DefaultAuthenticationEntryPointHandler(authorizationProperties.getLoginPage());
        }
        filter.setAuthenticationEntryPoint(authenticationEntryPoint);
        http.addFilterBefore(filter, BasicAuthenticationFilter.class);

        BearerTokenAuthenticationProvider authenticationProvider = new BearerTokenAuthenticationProvider();
        // `postProcess` runs the builder's `ObjectPostProcessor` on the provider before
        // registration, letting the shared manager authenticate the tokens this filter produces.
        http.authenticationProvider(postProcess(authenticationProvider));
    }

}
