/*
 * Base for once-per-request filters that turn a request into an authenticated `SecurityContext`. A
 * subclass's `obtain` extracts a token: a thrown `AuthenticationException` goes straight to the
 * entry point and stops the chain, while `null` lets the request continue unauthenticated.
 * Otherwise request details are attached and the `AuthenticationManager` authenticates the token.
 * The result is stored in a fresh context in `SecurityContextHolder` and the repository, and the
 * chain continues. A failure clears the context and goes to the failure handler. All collaborators
 * have replaceable defaults except the manager, which `afterPropertiesSet` requires.
 */
package com.dortera.cloudt.authorization.api.client.config.security.configurer.filter;

import com.dortera.cloudt.authorization.api.client.config.security.handler.DefaultAuthenticationEntryPointHandler;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.lang.NonNull;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.security.web.context.NullSecurityContextRepository;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.util.Assert;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 认证过滤器，用来解析{@link AbstractAuthenticationToken}认证用户信息
 */
public abstract class AbstractAuthorizationFilter<T extends AbstractAuthenticationToken> extends OncePerRequestFilter {

    private static final Logger log = LogManager.getLogger(AbstractAuthorizationFilter.class);

    /**
     * Required; checked in `afterPropertiesSet` and used for every request that yields a token.
     */
    private AuthenticationManager authenticationManager;
    private AuthenticationEntryPoint authenticationEntryPoint=
            new DefaultAuthenticationEntryPointHandler(null);
    /**
     * The default `WebAuthenticationDetailsSource` records the remote address and session id as
     * token details.
     */
    private AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource =
            new WebAuthenticationDetailsSource();
    /**
     * The default repository stores nothing, so the authentication lives only in the holder for
     * the current request.
     */
    private SecurityContextRepository securityContextRepository =
            new NullSecurityContextRepository();

    /**
     * `AuthenticationServiceException` is rethrown so it propagates out of the filter instead of
     * producing an entry-point response; all other failures go to the entry point. The field is
     * read at call time, so `setAuthenticationEntryPoint` also changes where this default handler
     * sends them.
     */
    private AuthenticationFailureHandler authenticationFailureHandler = (request, response,
            exception) -> {
        if (exception instanceof AuthenticationServiceException) {
            throw exception;
        }
        this.authenticationEntryPoint.commence(request, response, exception);
    };


    public AbstractAuthorizationFilter(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    /**
     * Contract: return null when the request carries no token; throw `AuthenticationException`
     * when a token is present but cannot be parsed. Being package-private, it can only be
     * implemented by subclasses in this package.
     */
    abstract T obtain(HttpServletRequest request) throws AuthenticationException;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
            FilterChain filterChain) throws ServletException, IOException {
        T authenticationToken = null;
        try {
            authenticationToken = obtain(request);
        } catch (AuthenticationException e) {
            log.error("解析AuthenticationToken异常：", e);
            // An unparseable token ends the request here; the chain is not continued.
            authenticationEntryPoint.commence(request, response, e);
            return;
        }
        // No token means this filter does not apply; later filters and the authorization rules
        // decide how anonymous requests are treated.
        if (authenticationToken == null) {
            log.trace("{}未解析出有效AuthenticationToken", request::getRequestURI);
            filterChain.doFilter(request, response);
            return;
        }
        // Details are attached before `authenticate` so providers can inspect them.
        authenticationToken.setDetails(this.authenticationDetailsSource.buildDetails(request));
        try {
            Authentication authenticationResult =
                    this.authenticationManager.authenticate(authenticationToken);
            // A new context is created instead of mutating the current one, which may be shared
            // with other threads.
            SecurityContext context = SecurityContextHolder.createEmptyContext();
            context.setAuthentication(authenticationResult);
            SecurityContextHolder.setContext(context);
            this.securityContextRepository.saveContext(context, request, response);
            log.debug("设置当前认证用户：{}", authenticationResult::getName);
            // The rest of the chain runs inside this `try`, so an `AuthenticationException` thrown
            // further down is also caught and handled as a failure of this filter.
            filterChain.doFilter(request, response);
        } catch (AuthenticationException failed) {
            // Removes any authentication left from earlier filters, so the failure response is
            // produced without an authenticated user.
            SecurityContextHolder.clearContext();
            if (log.isDebugEnabled()) {
                log.debug("用户认证失败：{}", authenticationToken);
            }
            this.authenticationFailureHandler.onAuthenticationFailure(request, response, failed);
        }
    }

    @Override
    public void afterPropertiesSet() throws ServletException {
        Assert.notNull(this.authenticationManager, "authenticationManager不能为空");
        super.afterPropertiesSet();
    }

    public void setAuthenticationManager(@NonNull AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    public void setAuthenticationEntryPoint(@NonNull AuthenticationEntryPoint authenticationEntryPoint) {
        this.authenticationEntryPoint = authenticationEntryPoint;
    }

    public void setAuthenticationDetailsSource(
            @NonNull AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource) {
        this.authenticationDetailsSource = authenticationDetailsSource;
    }

    public void setSecurityContextRepository(SecurityContextRepository securityContextRepository) {
        this.securityContextRepository = securityContextRepository;
    }

    public void setAuthenticationFailureHandler(
            AuthenticationFailureHandler authenticationFailureHandler) {
        this.authenticationFailureHandler = authenticationFailureHandler;
    }
}
