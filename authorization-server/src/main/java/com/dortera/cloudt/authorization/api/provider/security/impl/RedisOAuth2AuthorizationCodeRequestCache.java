/*
 * Keeps authorization code request tokens in Redis, with the state string used directly as the
 * key. A non-null lifetime becomes an expiry in whole seconds; a null one stores the entry without
 * one. Store and read failures are logged and rethrown as AuthorizationException, which stops the
 * authorization flow. Delete failures are only logged.
 */
package com.dortera.cloudt.authorization.api.provider.security.impl;

import com.dortera.cloudt.authorization.api.client.common.AuthorizationException;
import com.dortera.cloudt.authorization.api.client.tool.RedisHelper;
import com.dortera.cloudt.authorization.api.provider.security.handler.oauth2.server.support.OAuth2AuthorizationCodeRequestCache;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeRequestAuthenticationToken;

public class RedisOAuth2AuthorizationCodeRequestCache implements OAuth2AuthorizationCodeRequestCache {

    private static final Logger log = LogManager.getLogger(RedisOAuth2AuthorizationCodeRequestCache.class);

    private final RedisHelper redisHelper;

    public RedisOAuth2AuthorizationCodeRequestCache(RedisHelper redisHelper) {
        this.redisHelper = redisHelper;
    }

    @Override
    public void setAuthenticationToken(String state,
                                       OAuth2AuthorizationCodeRequestAuthenticationToken authenticationToken,
                                       Duration timeToLive) {
        try {
            // The callback must return a value, so null is returned for this write-only action.
            redisHelper.execute(redisUtils -> {
                if (null == timeToLive) {
                    redisUtils.set(state, authenticationToken);
                } else {
                    // toSeconds truncates, e.g. Duration.ofMinutes(5) gives 300 seconds, while
                    // 1500 ms gives 1 second.
                    redisUtils.set(state, authenticationToken, timeToLive.toSeconds(), TimeUnit.SECONDS);
                }
                return null;
            });
        } catch (Exception e) {
            log.error("缓存授权码认证请求失败", e);
            throw new AuthorizationException("授权码认证失败", e);
        }
    }

    @Override
    public OAuth2AuthorizationCodeRequestAuthenticationToken getAuthenticationToken(String state) {
        try {
            // The cast sits inside the try, so a value of another type under the same key surfaces
            // as AuthorizationException rather than ClassCastException.
            return (OAuth2AuthorizationCodeRequestAuthenticationToken) redisHelper.execute(redisUtils ->
                    redisUtils.get(state));
        } catch (Exception e) {
            log.error("获取缓存授权码认证请求失败", e);
            throw new AuthorizationException("授权码认证失败", e);
        }
    }

    @Override
    public void removeAuthenticationToken(String state) {
        try {
            redisHelper.execute(redisUtils -> {
                redisUtils.del(state);
                return null;
            });
        } catch (Exception e) {
            // Swallowed so the caller's flow finishes even if Redis is unavailable; the entry then
            // stays until any expiry it was given.
            log.error("删除缓存授权码认证请求失败", e);
        }
    }
}
