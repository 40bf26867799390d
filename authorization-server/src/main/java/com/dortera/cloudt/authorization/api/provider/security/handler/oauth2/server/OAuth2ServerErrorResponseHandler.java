/*
 * Handles failed authorization code requests. After logging the exception, it lets
 * sendErrorResponse redirect the error when supportRedirect accepts the request, and otherwise
 * writes a JSON failure. The JSON path expects an authorization code request exception. When that
 * exception carries no request token it answers 400 with a generic message, otherwise 401 with the
 * OAuth2 error fields and state.
 */
package com.dortera.cloudt.authorization.api.provider.security.handler.oauth2.server;

import com.dortera.yst.common.base.ApiCode;
import com.dortera.yst.common.base.ApiResult;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeRequestAuthenticationException;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeRequestAuthenticationToken;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.util.StringUtils;

public class OAuth2ServerErrorResponseHandler extends AbstractOAuth2ServerHandler implements AuthenticationFailureHandler {

    private static final Logger log = LogManager.getLogger(OAuth2ServerErrorResponseHandler.class);

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
                                        AuthenticationException exception) throws IOException, ServletException {
        // Logged at info with the stack trace, since the exception is passed as the final argument
        // with no placeholder.
        log.info("OAuth2认证异常：", exception);
        // 如果存在且支持重定向地址
        if (supportRedirect(request)) {
            sendErrorResponse(request, response, exception);
        } else {
            sendErrorResponseByJson(request, response, exception);
        }
    }

    /**
     * 以JSON方式返回认证错误信息
     *
     * @param request   请求
     * @param response  响应
     * @param exception 异常
     * @throws IOException I/O异常
     */
    private void sendErrorResponseByJson(HttpServletRequest request, HttpServletResponse response,
                                         AuthenticationException exception) throws IOException {
        // Any other AuthenticationException type throws ClassCastException here, so the JSON path
        // relies on receiving only authorization code request failures.
        OAuth2AuthorizationCodeRequestAuthenticationException authorizationCodeRequestAuthenticationException
                = (OAuth2AuthorizationCodeRequestAuthenticationException) exception;
        OAuth2Error error = authorizationCodeRequestAuthenticationException.getError();
        OAuth2AuthorizationCodeRequestAuthenticationToken authorizationCodeRequestAuthentication =
                authorizationCodeRequestAuthenticationException.getAuthorizationCodeRequestAuthentication();
        // Without the request token there is no state to return, so the reply is a plain 400
        // rather than OAuth2 error fields.
        if (authorizationCodeRequestAuthentication == null) {
            writeResponse(response, ApiResult.fail("请求方式或参数有误"), HttpStatus.BAD_REQUEST);
            return;
        }
        // The error code is always present; description, URI and state are added only when they
        // have text, e.g. error invalid_request with state xyz and no description gives just the
        // error and state keys.
        Map<String, Object> result = new HashMap<>();
        result.put(OAuth2ParameterNames.ERROR, error.getErrorCode());
        if (StringUtils.hasText(error.getDescription())) {
            result.put(OAuth2ParameterNames.ERROR_DESCRIPTION, error.getDescription());
        }
        if (StringUtils.hasText(error.getUri())) {
            result.put(OAuth2ParameterNames.ERROR_URI, error.getUri());
        }
        if (StringUtils.hasText(authorizationCodeRequestAuthentication.getState())) {
            result.put(OAuth2ParameterNames.STATE, authorizationCodeRequestAuthentication.getState());
        }
        // The map goes into the failure body under the UNAUTHORIZED code with HTTP status 401.
        writeResponse(response, ApiResult.fail(ApiCode.UNAUTHORIZED, result), HttpStatus.UNAUTHORIZED);
    }
}
