package com.dortera.cloudt.authorization.api.client.token;

import java.util.Collections;

import org.springframework.security.authentication.AbstractAuthenticationToken;

/**
 * 未认证的Bearer令牌
 */
public class BearerTokenAuthenticationToken extends AbstractAuthenticationToken {
    /**
     * Carries the raw bearer string before authentication. It has no authorities and is never
     * marked authenticated.
     */
    private static final long serialVersionUID = 2170837391476451046L;

    private final String token;

    public BearerTokenAuthenticationToken(String token) {
        super(Collections.emptyList());
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    @Override
    public Object getCredentials() {
        return token;
    }

    @Override
    public Object getPrincipal() {
        // The token serves as both principal and credentials, because no user is known yet.
        return token;
    }
}
