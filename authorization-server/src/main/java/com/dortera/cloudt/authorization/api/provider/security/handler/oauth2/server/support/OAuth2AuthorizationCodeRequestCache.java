/*
 * Contract for keeping an authorization code request token under its state value, so that it can
 * be stored with a lifetime, read back later and then deleted.
 */
package com.dortera.cloudt.authorization.api.provider.security.handler.oauth2.server.support;

import java.time.Duration;

import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeRequestAuthenticationToken;

/**
 * 授权码认证请求缓存
 */
public interface OAuth2AuthorizationCodeRequestCache {

    void setAuthenticationToken(
            String state,
            OAuth2AuthorizationCodeRequestAuthenticationToken authenticationToken,
            Duration duration);

    OAuth2AuthorizationCodeRequestAuthenticationToken getAuthenticationToken(String state);

    void removeAuthenticationToken(String state);
}
