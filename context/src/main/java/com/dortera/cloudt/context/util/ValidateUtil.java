package com.dortera.cloudt.context.util;

import cn.hutool.core.lang.Validator;

/**
 * 校验工具
 */
public class ValidateUtil {

    private ValidateUtil() {
    }

    /**
     * 是否是IP地址
     *
     * @param ip 待校验字符串
     * @return 是否是IP
     */
    public static boolean isIp(String ip) {
        // Null gives false; the name "localhost" also passes, though it is not an IP literal.
        return ip != null && (Validator.isIpv4(ip) || Validator.isIpv6(ip) || "localhost".equals(ip));
    }
}
