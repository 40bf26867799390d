package com.dortera.cloudt.authorization.api.client.common;

import com.dortera.yst.common.base.ApiCode;

import org.springframework.security.core.AuthenticationException;

/**
 * 认证授权异常
 */
public class AuthorizationException extends AuthenticationException {
    private static final long serialVersionUID = 4720958106328723841L;

    /**
     * Null when built through either of the two shorter constructors, so callers must handle a
     * missing code.
     */
    private final ApiCode code;

    public AuthorizationException(String msg) {
        this(null, msg, null);
    }

    public AuthorizationException(String msg, Throwable cause) {
        this(null, msg, cause);
    }

    public AuthorizationException(ApiCode code, String msg, Throwable cause) {
        super(msg, cause);
        this.code = code;
    }

    public ApiCode getCode() {
        return code;
    }
}
