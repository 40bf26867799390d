package com.dortera.cloudt.authorization.api.client.config.security.handler;

import com.dortera.yst.common.base.ApiCode;
import com.dortera.yst.common.base.ApiResult;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.util.StringUtils;

/**
 * 未认证处理：配置了登录页则跳转，否则返回401
 */
public class DefaultAuthenticationEntryPointHandler implements AuthenticationEntryPoint {

    /**
     * Either redirects to the login page or writes a 401 JSON body.
     */
    private static final Logger log = LogManager.getLogger(DefaultAuthenticationEntryPointHandler.class);
    /**
     * Built once and shared. A configured ObjectMapper can be used from many threads.
     */
    private static final ObjectMapper OBJECT_MAPPER = Jackson2ObjectMapperBuilder.json().build();

    private final String loginPage;

    public DefaultAuthenticationEntryPointHandler(String loginPage) {
        this.loginPage = loginPage;
    }

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response,
                         AuthenticationException authException) throws IOException {
        // Logged at debug level only, since unauthenticated hits are routine.
        log.debug("未认证访问{}：{}", request.getRequestURI(), authException.getMessage());
        // A blank or missing loginPage means API-style clients get JSON instead of a redirect.
        if (StringUtils.hasText(loginPage)) {
            response.sendRedirect(loginPage);
            return;
        }
        write(response, HttpStatus.UNAUTHORIZED, ApiResult.fail(ApiCode.UNAUTHORIZED));
    }

    /**
     * Shared JSON writer for the 401, 403 and failure handlers. The encoding must be set before
     * getWriter, otherwise the writer keeps the container's default charset.
     */
    public static void write(HttpServletResponse response, HttpStatus status, ApiResult<?> result) throws IOException {
        response.setStatus(status.value());
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.getWriter().write(OBJECT_MAPPER.writeValueAsString(result));
        response.getWriter().flush();
    }
}
