package com.dortera.cloudt.authorization.api.provider.security.configurer;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.web.HttpSecurityBuilder;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * 自定义认证过滤器配置基类：不安装默认登录页，过滤器加在UsernamePasswordAuthenticationFilter之前
 */
public abstract class AbstractCustomAuthenticationFilterConfigurer<B extends HttpSecurityBuilder<B>,
        T extends AbstractCustomAuthenticationFilterConfigurer<B, T, F>, F extends AbstractAuthenticationProcessingFilter>
        extends AbstractHttpConfigurer<T, B> {

    /**
     * Must be set through setAuthenticationFilter before loginProcessingUrl or configure is
     * called.
     */
    private F authFilter;
    private AuthenticationSuccessHandler successHandler;
    private AuthenticationFailureHandler failureHandler;

    public T loginProcessingUrl(String loginProcessingUrl) {
        // Throws NullPointerException if the filter has not been set yet.
        this.authFilter.setRequiresAuthenticationRequestMatcher(createLoginProcessingUrlMatcher(loginProcessingUrl));
        return getSelf();
    }

    public final T successHandler(AuthenticationSuccessHandler successHandler) {
        this.successHandler = successHandler;
        return getSelf();
    }

    public final T failureHandler(AuthenticationFailureHandler failureHandler) {
        this.failureHandler = failureHandler;
        return getSelf();
    }

    protected abstract RequestMatcher createLoginProcessingUrlMatcher(String loginProcessingUrl);

    @Override
    public void configure(B http) throws Exception {
        this.authFilter.setAuthenticationManager(http.getSharedObject(AuthenticationManager.class));
        // Handlers are applied only when given, so the filter keeps its own defaults otherwise.
        if (this.successHandler != null) {
            this.authFilter.setAuthenticationSuccessHandler(this.successHandler);
        }
        if (this.failureHandler != null) {
            this.authFilter.setAuthenticationFailureHandler(this.failureHandler);
        }
        SessionAuthenticationStrategy sessionAuthenticationStrategy = http.getSharedObject(SessionAuthenticationStrategy.class);
        // The session strategy is optional; without one the filter keeps its default.
        if (sessionAuthenticationStrategy != null) {
            this.authFilter.setSessionAuthenticationStrategy(sessionAuthenticationStrategy);
        }
        // Placed before UsernamePasswordAuthenticationFilter so it sees login requests first.
        http.addFilterBefore(postProcess(this.authFilter), UsernamePasswordAuthenticationFilter.class);
    }

    protected final void setAuthenticationFilter(F authFilter) {
        this.authFilter = authFilter;
    }

    protected final F getAuthenticationFilter() {
        return this.authFilter;
    }

    @SuppressWarnings("unchecked")
    private T getSelf() {
        return (T) this;
    }
}
