package com.dortera.cloudt.authorization.api.provider.security.handler.oauth2.server;

import com.dortera.cloudt.authorization.api.client.config.security.handler.DefaultAuthenticationEntryPointHandler;
import com.dortera.yst.common.base.ApiResult;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeRequestAuthenticationException;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeRequestAuthenticationToken;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.savedrequest.DefaultSavedRequest;
import org.springframework.security.web.savedrequest.SavedRequest;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * 授权服务响应处理基类：请求头 X-Auth-Redirect=false 时以JSON响应，否则重定向
 */
public abstract class AbstractOAuth2ServerHandler {

    private static final String HEADER_REDIRECT = "X-Auth-Redirect";
    private final RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();

    protected boolean supportRedirect(HttpServletRequest request) {
        // An absent header gives null and so redirect; only "false" in any case switches to JSON.
        return !"false".equalsIgnoreCase(request.getHeader(HEADER_REDIRECT));
    }

    protected boolean supportRedirect(SavedRequest savedRequest) {
        // Only the first saved value of the header counts; no saved header means redirect.
        List<String> values = savedRequest.getHeaderValues(HEADER_REDIRECT);
        return values.isEmpty() || !"false".equalsIgnoreCase(values.get(0));
    }

    protected void writeResponse(HttpServletResponse response, ApiResult<?> result) throws IOException {
        writeResponse(response, result, HttpStatus.OK);
    }

    protected void writeResponse(HttpServletResponse response, ApiResult<?> result, HttpStatus status) throws IOException {
        DefaultAuthenticationEntryPointHandler.write(response, status, result);
    }

    protected void sendAuthorizationResponse(HttpServletRequest request, HttpServletResponse response,
                                             OAuth2AuthorizationCodeRequestAuthenticationToken authentication) throws IOException {
        // queryParam appends to any query already in the redirect URI instead of replacing it.
        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(authentication.getRedirectUri())
                .queryParam(OAuth2ParameterNames.CODE, authentication.getAuthorizationCode().getTokenValue());
        // State is added only when the client sent a non-blank one.
        if (StringUtils.hasText(authentication.getState())) {
            uriBuilder.queryParam(OAuth2ParameterNames.STATE, authentication.getState());
        }
        sendRedirect(request, response, uriBuilder.toUriString());
    }

    protected void sendErrorResponse(HttpServletRequest request, HttpServletResponse response,
                                     AuthenticationException exception) throws IOException {
        // Only an authorization code request error carries a client redirect URI; other errors get
        // a plain 400.
        OAuth2AuthorizationCodeRequestAuthenticationToken codeRequest = exception instanceof OAuth2AuthorizationCodeRequestAuthenticationException
                ? ((OAuth2AuthorizationCodeRequestAuthenticationException) exception).getAuthorizationCodeRequestAuthentication() : null;
        // Without a redirect URI there is nowhere to send the error, so a 400 is sent with the
        // exception message.
        if (codeRequest == null || !StringUtils.hasText(codeRequest.getRedirectUri())) {
            response.sendError(HttpStatus.BAD_REQUEST.value(), exception.getMessage());
            return;
        }
        // This cast holds because a non-null codeRequest is only possible for this exception type.
        OAuth2Error error = ((OAuth2AuthorizationCodeRequestAuthenticationException) exception).getError();
        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(codeRequest.getRedirectUri())
                .queryParam(OAuth2ParameterNames.ERROR, error.getErrorCode());
        if (StringUtils.hasText(error.getDescription())) {
            uriBuilder.queryParam(OAuth2ParameterNames.ERROR_DESCRIPTION, error.getDescription());
        }
        if (StringUtils.hasText(codeRequest.getState())) {
            uriBuilder.queryParam(OAuth2ParameterNames.STATE, codeRequest.getState());
        }
        sendRedirect(request, response, uriBuilder.toUriString());
    }

    /**
     * 重定向回保存的原始请求，redirectUriPrefix不为空时以其替换原请求的协议、域名部分
     */
    protected void sendRedirect(String redirectUriPrefix, DefaultSavedRequest savedRequest,
                                HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Without a prefix, the saved request's own URL is used unchanged.
        String url = savedRequest.getRedirectUrl();
        if (StringUtils.hasText(redirectUriPrefix)) {
            // Given prefix P, path /p and query a=1, this builds P/p?a=1; a blank query adds no
            // "?".
            url = redirectUriPrefix + savedRequest.getRequestURI()
                    + (StringUtils.hasText(savedRequest.getQueryString()) ? "?" + savedRequest.getQueryString() : "");
        }
        sendRedirect(request, response, url);
    }

    protected void sendRedirect(HttpServletRequest request, HttpServletResponse response, String url) throws IOException {
        this.redirectStrategy.sendRedirect(request, response, url);
    }
}
