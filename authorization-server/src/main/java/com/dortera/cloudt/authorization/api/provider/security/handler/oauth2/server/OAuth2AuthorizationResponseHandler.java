/*
 * Answers a successful authorization code request. When supportRedirect accepts the request, it
 * hands off to sendAuthorizationResponse. Otherwise it writes the issued code, plus the state when
 * present, as a JSON success body through writeResponse.
 */
package com.dortera.cloudt.authorization.api.provider.security.handler.oauth2.server;

import com.dortera.yst.common.base.ApiResult;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeRequestAuthenticationToken;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.util.StringUtils;

public class OAuth2AuthorizationResponseHandler extends AbstractOAuth2ServerHandler
        implements AuthenticationSuccessHandler {

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException, ServletException {
        // Any authentication that is not an authorization code request token throws
        // ClassCastException here.
        OAuth2AuthorizationCodeRequestAuthenticationToken authenticationToken =
                (OAuth2AuthorizationCodeRequestAuthenticationToken) authentication;
        if (supportRedirect(request)) {
            sendAuthorizationResponse(request, response, authenticationToken);
        } else {
            // 非重定向模式以JSON返回授权码
            Map<String, Object> result = new HashMap<>(4);
            result.put("code", authenticationToken.getAuthorizationCode().getTokenValue());
            // State is echoed only when it has non-whitespace text, so a null, empty or blank
            // state gives a body with just the code key.
            if (StringUtils.hasText(authenticationToken.getState())) {
                result.put("state", authenticationToken.getState());
            }
            writeResponse(response, ApiResult.ok(result));
        }
    }
}
