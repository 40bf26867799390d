package com.dortera.cloudt.authorization.api.client.config.security.handler;

import com.dortera.yst.common.base.ApiResult;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandler;

/**
 * 无权限处理，返回403
 */
public class DefaultAccessDeniedHandler implements AccessDeniedHandler {

    /**
     * Always answers with a 403 JSON body. Unlike the entry point, it never redirects to the login
     * page.
     */
    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response,
                       AccessDeniedException accessDeniedException) throws IOException {
        DefaultAuthenticationEntryPointHandler.write(response, HttpStatus.FORBIDDEN, ApiResult.fail("无权限访问"));
    }
}
