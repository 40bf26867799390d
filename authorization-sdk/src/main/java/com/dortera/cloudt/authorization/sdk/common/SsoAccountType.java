package com.dortera.cloudt.authorization.sdk.common;

/**
 * SSO Ticket获取方式
 */
public enum SsoAccountType {
    /**
     * 使用用户主键方式获取
     */
    USER_ID,
    /**
     * 使用用户名方式获取
     */
    USER_NAME,
    /**
     * 使用手机号方式获取
     */
    MOBILE,
    /**
     * 使用邮箱方式获取
     */
    EMAIL
}
