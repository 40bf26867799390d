/*
 * Static helpers that read a host name and the parameters from a servlet request. The
 * request-level obtainDomain first strips the request URL down to a host with the URL-level
 * obtainDomain. When that host is an IP address, it tries the Host, Referer and Origin headers in
 * that order and returns the first non-IP host it finds.
 */
package com.dortera.cloudt.context.util;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

public class HttpServletUtil {

    public static final String PROTOCOL_HTTPS = "https://";
    public static final String PROTOCOL_HTTP = "http://";

    private HttpServletUtil() {
    }

    /**
     * 获取请求的域名信息
     */
    public static String obtainDomain(HttpServletRequest request) {
        String ip = obtainDomain(request.getRequestURL().toString());
        if (!ValidateUtil.isIp(ip)) {
            return ip;
        }

        // 尝试获取 Host
        String domain = request.getHeader("Host");
        // Host may carry a port, so only the part before the first colon is checked and returned.
        if (StringUtils.hasText(domain) && !ValidateUtil.isIp(domain.split(":")[0])) {
            return domain.split(":")[0];
        }

        // 尝试获取Referer
        domain = request.getHeader("Referer");
        if (StringUtils.hasText(domain)) {
            domain = obtainDomain(domain);
            if (!ValidateUtil.isIp(domain)) {
                return domain;
            }
        }

        // 尝试获取 Origin
        domain = request.getHeader("Origin");
        if (StringUtils.hasText(domain)) {
            domain = obtainDomain(domain);
            if (!ValidateUtil.isIp(domain)) {
                return domain;
            }
        }

        // No header gave a non-IP host, so the host taken from the request URL is returned as it
        // is.
        return ip;
    }

    /**
     * 根据链接，获取域名信息
     * <pre>
     * <b>举例：</b>
     * 输入：https://192.168.3.1:9000/login
     * 输出：192.168.3.1
     * </pre>
     */
    public static String obtainDomain(String url) {
        boolean isHttpProtocol = false;
        if (url.startsWith(PROTOCOL_HTTP)) {
            url = url.substring(PROTOCOL_HTTP.length());
            isHttpProtocol = true;
        } else if (url.startsWith(PROTOCOL_HTTPS)) {
            url = url.substring(PROTOCOL_HTTPS.length());
            isHttpProtocol = true;
        }

        if (!isHttpProtocol) {
            return null;
        }

        int index = url.indexOf("/");
        if (index > 0) {
            url = url.substring(0, index);
        }

        // The cut is at the first slash and then at the first colon, so "example.com:8080/a"
        // becomes "example.com"; index > 0 leaves a leading slash or colon untouched.
        index = url.indexOf(":");
        if (index > 0) {
            url = url.substring(0, index);
        }
        return url;
    }

    /**
     * 获取请求的参数
     */
    public static MultiValueMap<String, String> getParameters(HttpServletRequest request) {
        Map<String, String[]> parameterMap = request.getParameterMap();
        MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>(parameterMap.size());

        // Every value of a repeated parameter is added under the same key.
        parameterMap.forEach((key, values) -> {
            if (values.length > 0) {
                for (String value : values) {
                    parameters.add(key, value);
                }
            }
        });

        return parameters;
    }
}
