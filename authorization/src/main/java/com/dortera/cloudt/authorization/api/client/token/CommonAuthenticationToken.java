package com.dortera.cloudt.authorization.api.client.token;

import com.dortera.yst.security.entity.GeneralUserDetails;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/**
 * 已认证并转换出用户信息的认证信息，保留原始认证信息
 */
public class CommonAuthenticationToken extends AbstractAuthenticationToken {
    /**
     * Authenticated result whose principal is the resolved user.
     */
    private static final long serialVersionUID = -5262771563207165418L;

    private final Authentication original;
    private final GeneralUserDetails userDetails;

    public CommonAuthenticationToken(Authentication original, GeneralUserDetails userDetails,
                                     Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.original = original;
        this.userDetails = userDetails;
        // Copies request details, such as those set by the filter, so they survive the swap to
        // this token.
        setDetails(original.getDetails());
        super.setAuthenticated(true);
    }

    public Authentication getOriginal() {
        return original;
    }

    public GeneralUserDetails getUserDetails() {
        return userDetails;
    }

    @Override
    public Object getCredentials() {
        // Credentials come from the original token. For a bearer login this is the raw token
        // string.
        return original.getCredentials();
    }

    @Override
    public Object getPrincipal() {
        return userDetails;
    }
}
