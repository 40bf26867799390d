/*
 * Restores an authenticated principal for requests to the OAuth2 authorization endpoint from an
 * authorization stored earlier under the request's `state` value. For a GET or POST carrying both
 * `state` and `client_id`, it looks up an `OAuth2Authorization` by `state` as a token of type
 * "state". It then checks that the stored `client_id` attribute equals the request's, and if so
 * installs the stored principal attribute in a new `SecurityContext`. Every other request, and any
 * failed lookup, continues down the chain unchanged, so later filters decide whether login is
 * required.
 */
package com.dortera.cloudt.authorization.api.provider.security.configurer.filter;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpMethod;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.core.OAuth2TokenType;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * <p>
 * 根据授权码state参数认证支持
 * 用于OAuth2AuthorizationCode授权时，根据请求中的state参数查找已有授权，
 * 找到且客户端一致时设置认证信息
 *
 *
 */
public class OAuth2AuthorizationCodeStateAuthenticationFilter extends OncePerRequestFilter {

    private static final Logger log = LogManager.getLogger(OAuth2AuthorizationCodeStateAuthenticationFilter.class);

    /**
     * The authorization service resolves the `state` value against this token type, not against
     * access or refresh tokens.
     */
    private static final OAuth2TokenType TOKEN_TYPE = new OAuth2TokenType("state");

    private final RequestMatcher oauth2AuthorizationEndpointRequestMatcher;

    private final OAuth2AuthorizationService authorizationService;

    public OAuth2AuthorizationCodeStateAuthenticationFilter(String oauth2AuthorizationEndpoint, OAuth2AuthorizationService authorizationService) {
        this.oauth2AuthorizationEndpointRequestMatcher = buildOAuth2AuthorizationEndpointRequestMatcher(oauth2AuthorizationEndpoint);
        this.authorizationService = authorizationService;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
        throws ServletException, IOException {

        // Requests outside the endpoint are passed on without touching the security context.
        if (!this.oauth2AuthorizationEndpointRequestMatcher.matches(request)) {
            filterChain.doFilter(request, response);
            return;
        }
        String state = request.getParameter("state");
        String clientId = request.getParameter("client_id");
        // `hasText` treats null, empty and whitespace-only values as missing, so any of these
        // skips the lookup.
        if (!StringUtils.hasText(state) || !StringUtils.hasText(clientId)) {
            log.warn("缺少必要参数，认证请求忽略：{}，{}", state, clientId);
            filterChain.doFilter(request, response);
            return;
        }

        Authentication authentication = authentication(clientId, state);
        // A null result leaves the existing security context as it is.
        if (authentication != null) {
            // A new context is created and set rather than modifying the current one, so a context
            // shared with other threads is not changed.
            SecurityContext context = SecurityContextHolder.createEmptyContext();
            context.setAuthentication(authentication);
            SecurityContextHolder.setContext(context);
        }
        filterChain.doFilter(request, response);
    }

    private Authentication authentication(String clientId, String state) {
        OAuth2Authorization oAuth2Authorization = authorizationService.findByToken(state, TOKEN_TYPE);
        if (oAuth2Authorization == null) {
            log.info("未找到OAuth2Authorization：{}，需登录认证", state);
            return null;
        }
        // The request value is the receiver of `equals`, so a missing stored `client_id` compares
        // as unequal and is refused.
        if (!clientId.equals(oAuth2Authorization.getAttribute("client_id"))) {
            log.info("客户端{}, {}不一致，需登录认证", clientId, oAuth2Authorization.getAttribute("client_id"));
            return null;
        }
        // Reads the attribute stored under the `Principal` class name. If it is absent the result
        // is null, and the caller then sets nothing.
        return oAuth2Authorization.getAttribute(Principal.class.getName());
    }

    private RequestMatcher buildOAuth2AuthorizationEndpointRequestMatcher(String oauth2Authorizationendpoint) {
        // Only GET and POST match; other methods on the same path pass through.
        return new OrRequestMatcher(
            new AntPathRequestMatcher(oauth2Authorizationendpoint, HttpMethod.GET.name()),
            new AntPathRequestMatcher(oauth2Authorizationendpoint, HttpMethod.POST.name()));
    }
}
