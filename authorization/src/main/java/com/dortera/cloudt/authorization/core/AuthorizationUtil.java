package com.dortera.cloudt.authorization.core;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 认证授权工具类
 */
public class AuthorizationUtil {

    private AuthorizationUtil() {
    }

    /**
     * 客户端Basic认证的Authorization请求头
     */
    public static String encodeBasicAuth(String clientId, String clientSecret) throws IOException {
        // Both parts are URL-encoded before joining, so a ':' inside the id or secret becomes %3A
        // and cannot be read as the separator.
        String credentials = URLEncoder.encode(clientId, StandardCharsets.UTF_8.name()) + ":"
                + URLEncoder.encode(clientSecret, StandardCharsets.UTF_8.name());
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }
}
