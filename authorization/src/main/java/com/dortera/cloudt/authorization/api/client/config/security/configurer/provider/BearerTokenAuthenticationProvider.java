package com.dortera.cloudt.authorization.api.client.config.security.configurer.provider;

import com.dortera.cloudt.authorization.api.client.token.BearerTokenAuthenticationToken;
import com.dortera.cloudt.authorization.api.client.token.CommonAuthenticationToken;
import com.dortera.cloudt.authorization.core.SecurityContextUtil;
import com.dortera.cloudt.authorization.core.SecurityUtil;
import com.dortera.yst.security.entity.GeneralUserDetails;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;

/**
 * Bearer令牌认证：从认证缓存中获取令牌对应的用户
 */
public class BearerTokenAuthenticationProvider implements AuthenticationProvider {

    /**
     * Looks up the user for the raw token and returns an authenticated token whose principal is
     * that user. The bearer token is kept as the original, so the raw token is still reachable as
     * the credentials.
     */
    @Override
    public Authentication authenticate(Authentication authentication) {
        BearerTokenAuthenticationToken token = (BearerTokenAuthenticationToken) authentication;
        GeneralUserDetails user = SecurityContextUtil.convertToken(token.getToken());
        if (user == null) {
            SecurityUtil.throwUnauthorizedException();
        }
        return new CommonAuthenticationToken(token, user, user.getAuthorities());
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Handles only this project's BearerTokenAuthenticationToken, not Spring's class of the
        // same simple name.
        return BearerTokenAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
