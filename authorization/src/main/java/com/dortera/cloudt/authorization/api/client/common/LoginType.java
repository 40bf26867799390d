/*
 * Wraps a login-method string as a serializable value object with predefined constants, comparing
 * and hashing by that string alone, so an instance built from the same text matches a constant.
 */
package com.dortera.cloudt.authorization.api.client.common;

import java.io.Serializable;

public class LoginType implements Serializable {

    private static final long serialVersionUID = 56733913036762215L;

    public static final LoginType PASSWORD = new LoginType("password");
    public static final LoginType MOBILE_PWD = new LoginType("mobile_pwd");
    public static final LoginType ACCOUNT_PWD = new LoginType("account_pwd");
    public static final LoginType MOBILE_SMS = new LoginType("mobile_sms");
    public static final LoginType WX_MINAPP = new LoginType("wx_minapp");
    public static final LoginType CLIENT_USER = new LoginType("client_user");

    private final String type;

    /**
     * Any string is accepted, so types beyond the constants can be created.
     */
    public LoginType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof LoginType) {
            LoginType loginType = (LoginType) o;
            // A null type on the other side yields false, so two null-typed instances never match.
            return loginType.getType() != null && loginType.getType().equals(getType());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Throws NullPointerException when type is null.
        return type.hashCode();
    }

}
