package com.dortera.cloudt.context.util;

import cn.hutool.core.net.NetUtil;

import java.net.InetAddress;

/**
 * 系统工具
 */
public class SystemUtil {

    /**
     * Static helpers only; the private constructor blocks instantiation.
     */
    private SystemUtil() {
    }

    /**
     * 获取当前服务的网络地址
     *
     * @return 地址
     */
    public static InetAddress getCurrentAddress() {
        return NetUtil.getLocalhost();
    }
}
