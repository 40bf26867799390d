/*
 * Turns login POSTs (by default to /oauth/login) into calls to the authentication manager,
 * choosing the token type by the login_type request parameter. Token instances registered through
 * addAuthenticationTokenConvert are stored under their login type string. For each request the
 * matching instance converts the request into a token to authenticate, request details are
 * attached, and the manager hands the token to the provider that supports its class. Tokens must
 * be registered before requests arrive, or every login fails as unsupported.
 */
package com.dortera.cloudt.authorization.api.provider.security.grant;

import com.dortera.cloudt.authorization.api.client.common.LoginType;
import com.dortera.cloudt.authorization.api.client.token.AbstractCustomAuthenticationToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * CustomAuthenticationFilter将未认证的Authentication转为已认证的Authentication
 */
public class CustomGrantAuthenticationFilter extends AbstractAuthenticationProcessingFilter {


    /**
     * 验证请求URI
     */
    public static final String DEFAULT_FILTER_PROCESS_URI = "/oauth/login";

    /**
     * AuthenticationToken 解析map
     */
    private final Map<String, AbstractCustomAuthenticationToken<?>> authenticationTokenMap = new HashMap<>();

    public CustomGrantAuthenticationFilter() {
        this(DEFAULT_FILTER_PROCESS_URI);
    }

    /**
     * Creates a new instance.
     *
     * @param defaultFilterProcessesUrl the {@link AntPathRequestMatcher} URL
     */
    public CustomGrantAuthenticationFilter(String defaultFilterProcessesUrl) {
        // Only POST requests matching this ant pattern reach attemptAuthentication; other requests
        // continue down the filter chain untouched.
        super(new AntPathRequestMatcher(defaultFilterProcessesUrl, HttpMethod.POST.name()));
    }

    public <T extends AbstractCustomAuthenticationToken> void addAuthenticationTokenConvert(T authenticationToken) {
        LoginType loginType = authenticationToken.loginType();
        Assert.notNull(loginType, authenticationToken.getClass().getName() + "的loginType为空");
        // A second token with the same type string replaces the first. The HashMap is not
        // synchronized, so registration belongs to setup, before requests are served.
        this.authenticationTokenMap.put(loginType.getType(), authenticationToken);
    }

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException, IOException, ServletException {
        String loginType = request.getParameter("login_type");

        // A missing or blank parameter fails at once, and the parent filter routes the exception
        // to its failure handler.
        if (!StringUtils.hasText(loginType)) {
            throw new AuthenticationServiceException("未知登录类型");
        }

        AbstractCustomAuthenticationToken<?> authenticationToken = this.authenticationTokenMap.get(loginType);

        if (authenticationToken == null) {
            throw new AuthenticationServiceException("不支持的登录类型");
        }

        AbstractCustomAuthenticationToken<?> authentication;
        try {
            // Only IllegalArgumentException from convert is mapped to an authentication failure;
            // any other runtime exception propagates unchanged.
            authentication = authenticationToken.convert(request);
        } catch (IllegalArgumentException e) {
            // 参数不合法(如未知的登录终端)时认证失败
            throw new AuthenticationServiceException("登录参数不合法", e);
        }

        // Details must be attached before authenticate, because the provider copies getDetails
        // onto the success token it returns.
        this.setDetails(request, authentication);
        return this.getAuthenticationManager().authenticate(authentication);
    }

    private void setDetails(HttpServletRequest request, AbstractAuthenticationToken authentication) {
        // authenticationDetailsSource is inherited from the parent filter, which by default builds
        // WebAuthenticationDetails from the request.
        authentication.setDetails(authenticationDetailsSource.buildDetails(request));
    }
}
