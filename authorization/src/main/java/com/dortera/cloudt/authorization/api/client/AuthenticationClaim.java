package com.dortera.cloudt.authorization.api.client;

/**
 * 用户信息映射
 *
 */
public interface AuthenticationClaim {

    /** 用户登录账户 */
    String USERNAME = "yst_un";

    /** 用户id */
    String USERID = "yst_ui";

    /** 租户id */
    String TENANT_ID = "yst_ti";

}
