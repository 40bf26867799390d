/*
 * Servlet filter that takes over two configured URIs and lets every other request pass down the
 * chain untouched. On the authorize URI it turns a ticket into a user through the authorization
 * server, lets the optional SsoProvider build the application's own authentication, stores the
 * ticket and answers with JSON. On the revoke URI it clears the application token, revokes and
 * removes the ticket, and answers 401. The TicketResolver must be set before the first request,
 * since both paths call it without a null check. The SsoProvider and the two handlers may stay
 * null.
 */
package com.dortera.cloudt.authorization.sdk.config.security.configurer.filter;

import com.dortera.cloudt.authorization.sdk.common.SdkConstants;
import com.dortera.cloudt.authorization.sdk.common.TicketAuthentication;
import com.dortera.cloudt.authorization.sdk.config.AuthorizationSdkProperties;
import com.dortera.cloudt.authorization.sdk.model.UserInfoDTO;
import com.dortera.cloudt.authorization.sdk.sso.SsoProvider;
import com.dortera.cloudt.authorization.sdk.sso.TicketResolver;
import com.dortera.cloudt.authorization.sdk.util.AuthorizationServerHelper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * sso客户端认证拦截Filter
 */
public class CloudtSsoFilter extends OncePerRequestFilter {

    private static final Logger LOG = LoggerFactory.getLogger(CloudtSsoFilter.class);

    private final AuthorizationSdkProperties sdkProperties;

    private TicketResolver ticketResolver;
    /**
     * Null when the application defines no SsoProvider; every null check on it below then takes
     * the provider-less path.
     */
    private SsoProvider ssoProvider;
    /**
     * Both handlers are optional callbacks, and nothing in the shown wiring sets them; when null,
     * the filter's own JSON responses are the only output.
     */
    private AuthenticationSuccessHandler authenticationSuccessHandler;
    private AuthenticationFailureHandler authenticationFailureHandler;

    private final AuthorizationServerHelper authorizationServerHelper = AuthorizationServerHelper.getInstance();

    private final ObjectMapper objectMapper = new ObjectMapper();

    public CloudtSsoFilter(AuthorizationSdkProperties sdkProperties) {
        this.sdkProperties = sdkProperties;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        // Authorize is tested first, so if both endpoints were set to the same URI the revoke
        // branch would never run; both branches return without calling the chain.
        if (supportAuthorize(request)) {
            ssoAuthorize(request, response);
            return;
        }
        if (supportRevoke(request)) {
            ssoRevoke(request, response);
            return;
        }
        filterChain.doFilter(request, response);
    }

    public void setSsoProvider(SsoProvider ssoProvider) {
        this.ssoProvider = ssoProvider;
    }

    public void setTicketResolver(TicketResolver ticketResolver) {
        this.ticketResolver = ticketResolver;
    }

    public void setAuthenticationSuccessHandler(AuthenticationSuccessHandler authenticationSuccessHandler) {
        this.authenticationSuccessHandler = authenticationSuccessHandler;
    }

    public void setAuthenticationFailureHandler(AuthenticationFailureHandler authenticationFailureHandler) {
        this.authenticationFailureHandler = authenticationFailureHandler;
    }

    /**
     * 客户端认证方法
     */
    private void ssoAuthorize(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // An existing application session short-cuts the flow: 200 with the non-SSO message and no
        // token, and no ticket is read.
        if (ssoProvider != null && ssoProvider.isAuthenticated(request)) {
            respAuthorized(response, false, null);
            return;
        }

        UserInfoDTO userInfoDTO = null;
        // 是否存在临时ticket，如果存在，则查询通行证用户，否则继续业务
        String ticket = ticketResolver.obtain(request);
        // A missing or blank ticket leaves userInfoDTO null, which falls through to the 401 below
        // without any remote call.
        if (StringUtils.hasText(ticket)) {
            // 通过远程认证获取用户
            userInfoDTO = obtainUser(ticket);
        }

        // 未获取有效用户授权认证信息
        if (userInfoDTO == null) {
            respLogin(response);
            return;
        }

        // 用户依然获取成功，进入自身单点处理逻辑
        TicketAuthentication authentication = new TicketAuthentication(ticket, userInfoDTO);
        if (ssoProvider != null) {
            try {
                // Any exception from the provider, not only AuthenticationException, is logged at
                // info level and turned into a 401.
                authentication = ssoProvider.authentication(request, response, authentication);
            } catch (Exception e) {
                LOG.info("认证失败：{}", e.getMessage());
                respLogin(response);
                return;
            }
        } else {
            // Without a provider, the three-argument form with an empty authority list is used,
            // and its isAuthenticated result decides the branch below.
            authentication = new TicketAuthentication(ticket, userInfoDTO, Collections.emptyList());
        }

        // 用户单点认证成功，回调成功处理器
        if (authentication.isAuthenticated()) {
            if (authenticationSuccessHandler != null) {
                authenticationSuccessHandler.onAuthenticationSuccess(request, response, authentication);
            }
        } else {
            if (authenticationFailureHandler != null) {
                authenticationFailureHandler.onAuthenticationFailure(request, response, new AuthenticationServiceException("认证失败"));
            }
            // The failure handler may already have written and committed the response, so the 401
            // body is only written when nothing has been sent yet.
            if (!response.isCommitted()) {
                respLogin(response);
            }
            return;
        }
        // The cookie must be added before respAuthorized writes the body, because closing the
        // writer commits the response and later headers are dropped.
        ticketResolver.save(request, response, ticket);
        respAuthorized(response, true, authentication.getToken());
    }

    /**
     * Ends with a 401 in every path that does not throw, so the client is always sent back to
     * login after a revoke.
     */
    private void ssoRevoke(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // 清除业务登录Token
        String ticket = ticketResolver.obtain(request);
        if (ssoProvider != null) {
            // Called even when no ticket was found, so the provider receives null or blank tickets
            // here.
            ssoProvider.clearToken(request, response, ticket);
        }

        // 吊销ticket
        if (StringUtils.hasText(ticket)) {
            String server = request.getParameter(SdkConstants.PARAM_SSO_SERVER);
            // server=true (in any case) skips the remote revoke and only clears local storage; any
            // other value, or no parameter, revokes the ticket on the authorization server first.
            if (!"true".equalsIgnoreCase(server)) {
                authorizationServerHelper.revokeTicket(sdkProperties.getAuthServer(), ticket);
            }
            // Local storage is cleared only when a ticket was found; with no ticket, existing
            // cookies are left as they are.
            ticketResolver.clear(request, response);
        }
        respLogin(response);
    }

    private boolean supportAuthorize(HttpServletRequest request) {
        if (!StringUtils.hasText(sdkProperties.getSso().getAuthorizeEndpoint())) {
            LOG.error("单点登录拦截失效，认证地址未配置！");
            return false;
        }

        // Exact string compare against getRequestURI, which includes the context path and excludes
        // the query string: endpoint /sso/authorize matches /sso/authorize?ticket=x, but under
        // context path /app the request URI /app/sso/authorize does not match.
        if (!request.getRequestURI().equals(sdkProperties.getSso().getAuthorizeEndpoint())) {
            return false;
        }

        return true;
    }

    private boolean supportRevoke(HttpServletRequest request) {
        // Because authorize is tested first, this check and its error log run on every
        // non-authorize request whenever no revoke endpoint is configured.
        if (!StringUtils.hasText(sdkProperties.getSso().getAuthorizeRevokeEndpoint())) {
            LOG.error("单点登录的注销地址未配置！");
            return false;
        }

        if (!request.getRequestURI().equals(sdkProperties.getSso().getAuthorizeRevokeEndpoint())) {
            return false;
        }

        return true;
    }

    /**
     * Any failure of the remote lookup is logged and mapped to null, so callers treat a network
     * error and an unknown ticket the same way: a 401.
     */
    private UserInfoDTO obtainUser(String ticket) {
        UserInfoDTO userInfoDTO = null;
        try {
            userInfoDTO = authorizationServerHelper.ticket2UserInfo(sdkProperties.getAuthServer(), ticket);
        } catch (Exception e) {
            logger.error("单点登录异常：", e);
        }

        if (userInfoDTO == null) {
            LOG.info("未解析到有效用户信息，需登录");
        }

        return userInfoDTO;
    }

    /**
     * Writes status 200 with authorized true, the message and the token; sso true marks a fresh
     * ticket login, false an existing session. Closing the writer commits the response.
     */
    private void respAuthorized(HttpServletResponse response, boolean sso, Serializable token) throws IOException {
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setStatus(HttpStatus.OK.value());
        try (PrintWriter writer = response.getWriter()) {
            String result = objectMapper.writeValueAsString(new AuthorizedResult(true, sso ? "SSO服务已认证" : "服务已认证", token));
            writer.write(result);
        }
    }

    /**
     * Writes status 401 with authorized false, the re-login message and a null token; the response
     * is committed once the writer closes.
     */
    private void respLogin(HttpServletResponse response) throws IOException {
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setStatus(HttpStatus.UNAUTHORIZED.value());
        try (PrintWriter writer = response.getWriter()) {
            String result = objectMapper.writeValueAsString(new AuthorizedResult(false, "请重新登录"));
            writer.write(result);
        }
    }

    /**
     * JSON body of both responses. Jackson reads it through the getters, so renaming a getter
     * renames the JSON field the client sees.
     */
    static class AuthorizedResult implements Serializable {

        private static final long serialVersionUID = -4599981681764185389L;

        private final boolean authorized;
        private final String msg;
        private final Serializable token;

        public AuthorizedResult() {
            this.authorized = false;
            this.msg = "";
            this.token = null;
        }

        public AuthorizedResult(boolean authorized, String msg) {
            this.authorized = authorized;
            this.msg = msg;
            this.token = null;
        }

        public AuthorizedResult(boolean authorized, String msg, Serializable token) {
            this.authorized = authorized;
            this.msg = msg;
            this.token = token;
        }

        public boolean isAuthorized() {
            return authorized;
        }

        public String getMsg() {
            return msg;
        }

        public Serializable getToken() {
            return token;
        }
    }
}
