package com.dortera.cloudt.authorization.api.client.config.security.configurer.filter;

import com.dortera.cloudt.authorization.api.client.config.security.resolver.BearerTokenResolver;
import com.dortera.cloudt.authorization.api.client.config.security.resolver.impl.DefaultBearerTokenResolver;
import com.dortera.cloudt.authorization.api.client.token.BearerTokenAuthenticationToken;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.authentication.AuthenticationManager;

/**
 * Bearer令牌认证过滤器
 */
public class BearerTokenAuthenticationFilter extends AbstractAuthorizationFilter<BearerTokenAuthenticationToken> {

    /**
     * Filter for bearer tokens, used when Spring's resource-server support is absent or explicitly
     * bypassed.
     */
    private final BearerTokenResolver bearerTokenResolver = new DefaultBearerTokenResolver();

    public BearerTokenAuthenticationFilter(AuthenticationManager authenticationManager) {
        super(authenticationManager);
    }

    @Override
    BearerTokenAuthenticationToken obtain(HttpServletRequest request) {
        // The resolver already turns blank tokens into null, so a created token always holds text.
        String token = bearerTokenResolver.resolve(request);
        return token == null ? null : new BearerTokenAuthenticationToken(token);
    }
}
