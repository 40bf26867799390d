/*
 * Extends the lifetime of the cached user details behind a bearer token on requests that reach
 * this filter. Renewal is active only when `tokenRenewal` is a positive duration. For each request
 * with a token, a local Caffeine cache keyed by token throttles renewals: a token renewed within
 * the last `tokenRenewalRate` is skipped. Otherwise the cached user is rewritten asynchronously
 * with a TTL of `tokenRenewal`. The request always continues down the chain, whether or not
 * renewal happens.
 */
package com.dortera.cloudt.authorization.api.client.config.security.configurer.filter;

import com.dortera.cloudt.authorization.api.client.config.AuthorizationProperties;
import com.dortera.cloudt.authorization.api.client.config.security.resolver.BearerTokenResolver;
import com.dortera.cloudt.authorization.api.client.config.security.resolver.impl.DefaultBearerTokenResolver;
import com.dortera.cloudt.authorization.api.client.config.support.AuthenticationCache;
import com.dortera.yst.security.entity.GeneralUserDetails;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.lang.NonNull;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 自动续期过滤器
 */
public class AccessTokenRenewalFilter extends OncePerRequestFilter {

    private static final Logger log = LogManager.getLogger(AccessTokenRenewalFilter.class);

    private final AuthorizationProperties authorizationProperties;
    private final AuthenticationCache authenticationCache;
    private BearerTokenResolver bearerTokenResolver = new DefaultBearerTokenResolver();
    /**
     * Presence of a token here means it was renewed within the current rate window; the value is
     * only a marker. Eviction at the 5000-entry limit merely allows an earlier renewal.
     */
    private Cache<String, String> tokenRefreshCache = null;


    /**
     * Filter for renewal access_token
     *
     * @param authorizationProperties 登录配置
     * @param authenticationCache authenticationCache
     */
    public AccessTokenRenewalFilter(AuthorizationProperties authorizationProperties,
                                    AuthenticationCache authenticationCache) {
        this.authorizationProperties = authorizationProperties;
        this.authenticationCache = authenticationCache;
        // With a rate of five minutes, a token used on every request is rewritten at most about
        // once per five minutes.
        tokenRefreshCache = Caffeine.newBuilder()
                .expireAfterWrite(authorizationProperties.getTokenRenewalRate())
                .maximumSize(5000L)
                .build();
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
            FilterChain filterChain) throws ServletException, IOException {
        if (renewal()) {
            String token = bearerTokenResolver.resolve(request);
            if (StringUtils.hasText(token)) {
                refreshTokenTtl(token);
            }
        }
        // Renewal never blocks or rejects a request.
        filterChain.doFilter(request, response);
    }

    private void refreshTokenTtl(String token) {
        // The lookup and the later `put` are separate steps, so requests arriving before the `put`
        // each schedule a renewal.
        String renewed = tokenRefreshCache.getIfPresent(token);
        if (renewed == null) {
            // `runAsync` without an executor uses the common `ForkJoinPool`, so the request is not
            // delayed and exceptions inside the task are not reported here.
            CompletableFuture.runAsync(() -> {
                GeneralUserDetails user = authenticationCache.getUserDetail(token);
                // A token with no cached user is not re-created, and no marker is written, so a
                // later request checks again.
                if (user == null) {
                    return;
                }
                authenticationCache.setUserDetail(token, user, authorizationProperties.getTokenRenewal());
                // The marker is set only after a successful rewrite, starting the throttle window
                // for this token.
                tokenRefreshCache.put(token, "true");
            });
        }
    }

    private boolean renewal() {
        // A null duration, or `Duration.ZERO` (0 seconds), turns renewal off.
        return authorizationProperties.getTokenRenewal() != null
                && authorizationProperties.getTokenRenewal().getSeconds() > 0L;
    }

    public void setBearerTokenResolver(@NonNull BearerTokenResolver bearerTokenResolver) {
        this.bearerTokenResolver = bearerTokenResolver;
    }
}
