package com.dortera.cloudt.authorization.api.provider.security.handler;

import com.dortera.cloudt.authorization.api.client.config.AuthorizationProperties;
import com.dortera.cloudt.authorization.api.client.config.support.AuthenticationCache;
import com.dortera.cloudt.authorization.api.client.config.support.AuthenticationCallable;
import com.dortera.yst.security.entity.GeneralUserDetails;

import java.time.Duration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.util.StringUtils;

/**
 * 登录后将令牌对应的用户写入认证缓存，退出时删除
 */
public class CacheUserAuthenticationCallable implements AuthenticationCallable {

    private final AuthorizationProperties authorizationProperties;
    private final AuthenticationCache authenticationCache;

    public CacheUserAuthenticationCallable(AuthorizationProperties authorizationProperties, AuthenticationCache authenticationCache) {
        this.authorizationProperties = authorizationProperties;
        this.authenticationCache = authenticationCache;
    }

    @Override
    public void onLogin(HttpServletRequest request, HttpServletResponse response, String token, Authentication authentication) {
        // Nothing is cached for a blank token or a principal that isn't GeneralUserDetails.
        if (StringUtils.hasText(token) && authentication.getPrincipal() instanceof GeneralUserDetails) {
            authenticationCache.setUserDetail(token, (GeneralUserDetails) authentication.getPrincipal(), cacheDuration());
        }
    }

    @Override
    public void onLogout(HttpServletRequest request, HttpServletResponse response, String token, Object principal) {
        // Logout removes the entry by token alone, whatever the principal.
        if (StringUtils.hasText(token)) {
            authenticationCache.removeUserDetail(token);
        }
    }

    /**
     * 与令牌一致：启用续期时按续期时长，否则按令牌有效期，均未设置时不过期
     */
    private Duration cacheDuration() {
        Duration renewal = authorizationProperties.getTokenRenewal();
        // A renewal under one second is ignored. For example, 30 minutes caches for 30 minutes;
        // null renewal with a 2 hour TTL caches for 2 hours.
        if (renewal != null && renewal.toSeconds() >= 1) {
            return renewal;
        }
        Duration ttl = authorizationProperties.getTokenTtl();
        // A zero or negative TTL counts as unset.
        return ttl != null && ttl.getSeconds() > 0 ? ttl : null;
    }
}
