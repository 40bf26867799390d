package com.dortera.cloudt.authorization.api.client.token;

import com.dortera.cloudt.authorization.api.client.common.LoginType;
import com.dortera.yst.common.constant.Terminal;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.springframework.lang.NonNull;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * 自定义登录方式的认证信息，由请求参数转换而来
 *
 * @param <T> 具体的认证信息类型
 */
public abstract class AbstractCustomAuthenticationToken<T extends AbstractCustomAuthenticationToken<T>> extends AbstractAuthenticationToken {
    /**
     * The self type T lets convert return the concrete subclass without a cast.
     */
    private static final long serialVersionUID = -1618216932851370961L;

    private Object principal;
    private Object credentials;
    /** 登录终端 */
    private Terminal terminal;

    /**
     * 未认证的token
     */
    protected AbstractCustomAuthenticationToken(Object principal, Object credentials) {
        // A null authority list means no authorities, and the token stays unauthenticated.
        super(null);
        this.principal = principal;
        this.credentials = credentials;
    }

    /**
     * 认证通过的token
     */
    protected AbstractCustomAuthenticationToken(Object principal, Object credentials,
                                                Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.principal = principal;
        this.credentials = credentials;
        // Calls the base setter directly, so a subclass override of setAuthenticated cannot block
        // marking it authenticated.
        super.setAuthenticated(true);
    }

    /**
     * 登录方式
     */
    @NonNull
    public abstract LoginType loginType();

    /**
     * 从请求中解析认证信息
     */
    @NonNull
    public abstract T convert(@NonNull HttpServletRequest request);

    @Override
    public Object getPrincipal() {
        return principal;
    }

    @Override
    public Object getCredentials() {
        return credentials;
    }

    /**
     * Mutable so convert can fill in values read from the request after construction.
     */
    public void setPrincipal(Object principal) {
        this.principal = principal;
    }

    public void setCredentials(Object credentials) {
        this.credentials = credentials;
    }

    public Terminal getTerminal() {
        return terminal;
    }

    public void setTerminal(Terminal terminal) {
        this.terminal = terminal;
    }
}
