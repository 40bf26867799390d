package com.dortera.cloudt.authorization.sdk.common;

import com.dortera.cloudt.authorization.sdk.model.UserInfoDTO;

import java.io.Serializable;
import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * 单点登录ticket认证信息
 */
public class TicketAuthentication extends AbstractAuthenticationToken {
    private static final long serialVersionUID = -3539064473446452493L;

    private final String ticket;
    private final UserInfoDTO userInfo;
    /** 业务系统登录后的token */
    private Serializable token;

    /**
     * 未认证
     */
    public TicketAuthentication(String ticket, UserInfoDTO userInfo) {
        // No authorities are given and setAuthenticated is not called, so the token stays
        // unauthenticated.
        super(null);
        this.ticket = ticket;
        this.userInfo = userInfo;
    }

    /**
     * 已认证
     */
    public TicketAuthentication(String ticket, UserInfoDTO userInfo, Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.ticket = ticket;
        this.userInfo = userInfo;
        // Only this constructor marks the token authenticated.
        super.setAuthenticated(true);
    }

    @Override
    public Object getCredentials() {
        // The SSO ticket serves as the credentials.
        return ticket;
    }

    @Override
    public UserInfoDTO getPrincipal() {
        return userInfo;
    }

    /**
     * Null until setToken is called after the business system login.
     */
    public Serializable getToken() {
        return token;
    }

    public void setToken(Serializable token) {
        this.token = token;
    }
}
