/*
 * Wraps a decoded JWT as a Spring Security authentication that also carries a GeneralUserDetails
 * object. Each constructor passes the JWT, and optionally authorities and a principal name, to
 * JwtAuthenticationToken, then stores the details for getUserDetails. Being @Transient, the token
 * is not saved into the session between requests.
 */
package com.dortera.cloudt.authorization.api.client.common;

import com.dortera.yst.security.entity.GeneralUserDetails;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.Transient;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

/**
 * 扩展JwtAuthenticationToken，添加userDetails
 */
@Transient
public class CustomJwtAuthenticationToken extends JwtAuthenticationToken {
    /**
     * Set only in the constructors and never reassigned; it is not null-checked, so it can be
     * null.
     */
    private final GeneralUserDetails userDetails;

    /**
     * 构造函数，使用Jwt初始化基类，并添加userDetails参数
     */
    public CustomJwtAuthenticationToken(Jwt jwt, GeneralUserDetails userDetails) {
        // The single-argument base constructor leaves the token unauthenticated and without
        // authorities.
        super(jwt);
        this.userDetails = userDetails;
    }

    /**
     * 构造函数，使用Jwt和权限集初始化基类，并添加userDetails参数
     */
    public CustomJwtAuthenticationToken(Jwt jwt, Collection<? extends GrantedAuthority> authorities, GeneralUserDetails userDetails) {
        // Supplying authorities makes the base class mark the token as authenticated.
        super(jwt, authorities);
        this.userDetails = userDetails;
    }

    /**
     * 构造函数，使用Jwt、权限集和名称初始化基类，并添加userDetails参数
     */
    public CustomJwtAuthenticationToken(Jwt jwt, Collection<? extends GrantedAuthority> authorities, String name, GeneralUserDetails userDetails) {
        // Here getName returns the given name instead of the JWT subject.
        super(jwt, authorities, name);
        this.userDetails = userDetails;
    }

    /**
     * getter方法，获取用户基本信息
     */
    public GeneralUserDetails getUserDetails() {
        return userDetails;
    }
}
