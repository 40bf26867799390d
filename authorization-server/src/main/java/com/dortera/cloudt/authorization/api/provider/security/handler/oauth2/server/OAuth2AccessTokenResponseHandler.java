package com.dortera.cloudt.authorization.api.provider.security.handler.oauth2.server;

import com.dortera.cloudt.authorization.api.client.model.OAuthToken;
import com.dortera.yst.common.base.ApiResult;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AccessTokenAuthenticationToken;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;

/**
 * 令牌端点成功响应：以ApiResult&lt;OAuthToken&gt;返回
 */
public class OAuth2AccessTokenResponseHandler extends AbstractOAuth2ServerHandler implements AuthenticationSuccessHandler {

    /**
     * Turns the token endpoint result into an ApiResult carrying an OAuthToken. It assumes the
     * authentication is an OAuth2AccessTokenAuthenticationToken.
     */
    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
                                        Authentication authentication) throws IOException {
        OAuth2AccessTokenAuthenticationToken tokenAuthentication = (OAuth2AccessTokenAuthenticationToken) authentication;
        OAuth2AccessToken accessToken = tokenAuthentication.getAccessToken();
        OAuthToken token = new OAuthToken();
        token.setAccessToken(accessToken.getTokenValue());
        token.setTokenType(accessToken.getTokenType().getValue());
        // Seconds left at write time, truncated. A token expiring 7200 s after issue and written
        // 1.5 s later gives 7198. No expiry gives -1.
        token.setExpiresIn(accessToken.getExpiresAt() == null ? -1L
                : ChronoUnit.SECONDS.between(Instant.now(), accessToken.getExpiresAt()));
        token.setScope(accessToken.getScopes());
        // A refresh token is included only when one was issued.
        if (tokenAuthentication.getRefreshToken() != null) {
            token.setRefreshToken(tokenAuthentication.getRefreshToken().getTokenValue());
        }
        writeResponse(response, ApiResult.ok(token));
    }
}
