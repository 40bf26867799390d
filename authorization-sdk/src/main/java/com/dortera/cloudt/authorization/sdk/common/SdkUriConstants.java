package com.dortera.cloudt.authorization.sdk.common;

/**
 * 常用URI
 */
public interface SdkUriConstants {

    /**
     * 单点登录 - 从tiket到用户信息转换的uri
     */
    String SSO_TICKET_TO_USER_INFO = "/oauth/sso/userInfo";

    /**
     * 单点登录 - 为指定用户创建票据
     */
    String SSO_TICKET_GENERATE = "/oauth/sso/ticket";

    /**
     * 单点登录 - 吊销Ticket
     */
    String SSO_TICKET_REVOKE = "/oauth/sso/revoke";
}
