package com.dortera.cloudt.authorization.api.client.client.common;

/**
 * 常量
 *
 */
public interface OAuthClientConstant {

    /**
     * SSO授权客户端id
     */
    String CLIENT_ID = "client_business";

    /**
     * SSO授权客户端密钥
     */
    String CLIENT_SECRET_DEFAULT = "client_business_secret";

    /**
     * 作用域
     */
    String SCOPE_DEFAULT = "all";

    /**
     * grant_type
     */
    String SSO_GRANT_TYPE = "client_user";
    /**
     * 用户名
     */
    String SSO_PARAM_USERNAME = "username";
    /**
     * client id
     */
    String SSO_PARAM_CLIENT_ID = "client_id";
    /**
     * client secret
     */
    String SSO_PARAM_CLIENT_SECRET = "client_secret";
    /**
     * grant type
     */
    String SSO_PARAM_GRANT_TYPE = "grant_type";
    /**
     * scope
     */
    String SSO_PARAM_SCOPE = "scope";
    /**
     * terminal
     */
    String SSO_PARAM_TERMINAL = "terminal";

}
