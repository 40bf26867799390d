package com.dortera.cloudt.authorization.api.client.config.security.resolver.impl;

import com.dortera.cloudt.authorization.api.client.config.security.resolver.BearerTokenResolver;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpHeaders;
import org.springframework.util.StringUtils;

/**
 * 从请求头Authorization: Bearer xxx中解析令牌
 */
public class DefaultBearerTokenResolver implements BearerTokenResolver {

    /**
     * Compared against the lowercased header, so "Bearer", "BEARER" and "bearer" all match. The
     * trailing space is required.
     */
    private static final String PREFIX = "bearer ";

    @Override
    public String resolve(HttpServletRequest request) {
        String authorization = request.getHeader(HttpHeaders.AUTHORIZATION);
        if (authorization == null || !authorization.toLowerCase().startsWith(PREFIX)) {
            return null;
        }
        // For example, "Bearer  abc " yields "abc", and "Bearer " yields null.
        String token = authorization.substring(PREFIX.length()).trim();
        return StringUtils.hasText(token) ? token : null;
    }
}
