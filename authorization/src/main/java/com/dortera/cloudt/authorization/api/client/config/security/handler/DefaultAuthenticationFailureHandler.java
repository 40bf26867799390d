package com.dortera.cloudt.authorization.api.client.config.security.handler;

import com.dortera.yst.common.base.ApiCode;
import com.dortera.yst.common.base.ApiResult;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.util.StringUtils;

/**
 * 认证失败处理，返回401及失败原因
 */
public class DefaultAuthenticationFailureHandler implements AuthenticationFailureHandler {

    /**
     * Writes the failure reason into the 401 body instead of redirecting.
     */
    private static final Logger log = LogManager.getLogger(DefaultAuthenticationFailureHandler.class);

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
                                        AuthenticationException exception) throws IOException {
        String msg = exception.getMessage();
        // For OAuth2 failures the error description is preferred, then the error code. For other
        // exceptions the message may be null.
        if (exception instanceof OAuth2AuthenticationException) {
            OAuth2Error error = ((OAuth2AuthenticationException) exception).getError();
            msg = StringUtils.hasText(error.getDescription()) ? error.getDescription() : error.getErrorCode();
        }
        log.info("认证失败：{}", msg);
        DefaultAuthenticationEntryPointHandler.write(response, HttpStatus.UNAUTHORIZED, ApiResult.fail(ApiCode.UNAUTHORIZED, msg));
    }
}
