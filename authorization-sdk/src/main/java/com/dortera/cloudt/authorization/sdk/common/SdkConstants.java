/*
 * Names of the cookie, request parameters and header that carry the SSO ticket and related SSO
 * values between client and services.
 */
package com.dortera.cloudt.authorization.sdk.common;

/**
 * sdk通用常量
 */
public interface SdkConstants {

    /**
     * SSO登录场景下，认可的ticket存储
     */
    String COOKIE_SSO_TICKET = "cloudt_ticket";
    String PARAM_SSO_TICKET = "ticket";
    String PARAM_SSO_SERVER = "server";
    String PARAM_SSO_ACCOUNT = "account";
    String PARAM_SSO_ACCOUNT_TYPE = "account_type";
    String HEADER_SSO_TICKET = "X-Auth-ticket";
}
