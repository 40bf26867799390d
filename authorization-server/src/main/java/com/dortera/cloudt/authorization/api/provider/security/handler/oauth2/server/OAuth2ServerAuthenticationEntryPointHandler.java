/*
 * Handles unauthenticated access by always answering 401 with an UNAUTHORIZED failure body, after
 * first remembering authorization endpoint requests so the login flow can resume them. A request
 * is cached only when it hits the configured endpoint with GET or POST and carries a non-blank
 * state. It is converted to an authorization code request token and stored under that state for
 * five minutes. Entries are keyed by state because the login success path looks them up by the
 * state request parameter and then removes them, so the state is the only link between the two
 * steps.
 */
package com.dortera.cloudt.authorization.api.provider.security.handler.oauth2.server;

import com.dortera.cloudt.authorization.api.provider.security.handler.oauth2.server.support.OAuth2AuthorizationCodeRequestCache;
import com.dortera.yst.common.base.ApiCode;
import com.dortera.yst.common.base.ApiResult;

import java.io.IOException;
import java.time.Duration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeRequestAuthenticationToken;
import org.springframework.security.oauth2.server.authorization.web.authentication.OAuth2AuthorizationCodeRequestAuthenticationConverter;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.StringUtils;

public class OAuth2ServerAuthenticationEntryPointHandler extends AbstractOAuth2ServerHandler
        implements AuthenticationEntryPoint {
    private static final Logger log = LogManager.getLogger(OAuth2ServerAuthenticationEntryPointHandler.class);
    /**
     * Authorization Code Grant默认缓存时常
     */
    private static final Duration CODE_REQUEST_TTL = Duration.ofMinutes(5);
    /**
     * Authorization code Grant Request Cache
     */
    private final OAuth2AuthorizationCodeRequestCache authorizationCodeRequestCache;
    /**
     * OAuth2 Authorization Code Grant 接口请求匹配器
     */
    private final RequestMatcher oauth2AuthorizationEndpointRequestMatcher;

    public OAuth2ServerAuthenticationEntryPointHandler(OAuth2AuthorizationCodeRequestCache authorizationCodeRequestCache,
                                                       String oauth2AuthorizationEndpoint) {
        this.authorizationCodeRequestCache = authorizationCodeRequestCache;
        this.oauth2AuthorizationEndpointRequestMatcher = buildOAuth2AuthorizationEndpointRequestMatcher(oauth2AuthorizationEndpoint);
    }

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response,
                         AuthenticationException authException) throws IOException, ServletException {
        // Caching runs before the 401 is written, and the response is the same whether or not
        // anything was cached.
        log.info("未认证请求：{}", request.getRequestURI());
        // 请求授权Endpoint
        cacheAuthorizeRequest(request);
        writeResponse(response, ApiResult.fail(ApiCode.UNAUTHORIZED, "未认证或身份认证已过期，请重新登录"), HttpStatus.UNAUTHORIZED);
    }

    /**
     * 缓存OAuth2 Authorization code grant请求
     *
     * @param request 请求
     */
    private void cacheAuthorizeRequest(HttpServletRequest request) {
        // 无state的请求无法按state取回，不缓存
        if (!this.oauth2AuthorizationEndpointRequestMatcher.matches(request)
                || !StringUtils.hasText(request.getParameter(OAuth2ParameterNames.STATE))) {
            // Requests on other paths or methods, or with a null, empty or whitespace-only state,
            // leave the cache untouched.
            return;
        }
        // The converter builds the code request token from the request parameters; its state is
        // the state checked above, which becomes the cache key.
        OAuth2AuthorizationCodeRequestAuthenticationToken codeRequest
                = (OAuth2AuthorizationCodeRequestAuthenticationToken)
                new OAuth2AuthorizationCodeRequestAuthenticationConverter().convert(request);
        this.authorizationCodeRequestCache.setAuthenticationToken(codeRequest.getState(),
                codeRequest, CODE_REQUEST_TTL);
    }

    /**
     * 构建OAuth2 Authorization code grant Endpoint RequestMatcher
     *
     * @param oauth2Authorizationendpoint authorization endpoint
     * @return OAuth2Authorization Endpoint RequestMatcher
     */
    private RequestMatcher buildOAuth2AuthorizationEndpointRequestMatcher(final String oauth2Authorizationendpoint) {
        // GET and POST share one path pattern; requests with any other method, such as PUT, do not
        // match and are never cached.
        return new OrRequestMatcher(
                new AntPathRequestMatcher(oauth2Authorizationendpoint, HttpMethod.GET.name()),
                new AntPathRequestMatcher(oauth2Authorizationendpoint, HttpMethod.POST.name())
        );
    }
}
