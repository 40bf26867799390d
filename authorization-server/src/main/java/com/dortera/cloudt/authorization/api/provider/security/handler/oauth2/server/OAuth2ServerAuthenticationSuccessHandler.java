/*
 * Finishes a successful login along one of three paths. If the session holds a saved request for
 * the authorization endpoint and supportRedirect accepts it, the user is redirected back to that
 * request. If the login request carries a state matching a cached code request, an authorization
 * is saved for that client and the user is sent to the client's redirect URI or given a JSON
 * success message; a cache miss or unknown client gives a failure body instead. In the remaining
 * cases a token is generated, the login callback runs, and the token is returned as JSON, with the
 * generator and callback injected by setters after construction.
 */
package com.dortera.cloudt.authorization.api.provider.security.handler.oauth2.server;

import cn.hutool.core.text.CharSequenceUtil;

import com.dortera.cloudt.authorization.api.client.common.AuthorizationException;
import com.dortera.cloudt.authorization.api.client.config.AuthorizationProperties;
import com.dortera.cloudt.authorization.api.client.config.security.handler.DelegateAuthenticationCallable;
import com.dortera.cloudt.authorization.api.client.model.OAuthToken;
import com.dortera.cloudt.authorization.api.provider.security.generator.token.TokenGenerator;
import com.dortera.cloudt.authorization.api.provider.security.handler.oauth2.server.support.OAuth2AuthorizationCodeRequestCache;
import com.dortera.yst.common.base.ApiResult;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationRequest;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeRequestAuthenticationToken;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.savedrequest.DefaultSavedRequest;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.security.web.savedrequest.SavedRequest;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class OAuth2ServerAuthenticationSuccessHandler extends AbstractOAuth2ServerHandler
        implements AuthenticationSuccessHandler {

    private static final Logger log = LogManager.getLogger(OAuth2ServerAuthenticationSuccessHandler.class);
    /**
     * Looks up the request saved in the HTTP session; getRequest returns null when the session
     * holds none.
     */
    private final RequestCache requestCache = new HttpSessionRequestCache();
    private final String authorizationEndpoint;
    private final AuthorizationProperties authorizationProperties;
    private final OAuth2AuthorizationCodeRequestCache authorizationCodeRequestCache;
    private final RegisteredClientRepository clientRepository;
    private final OAuth2AuthorizationService oAuth2AuthorizationService;
    /**
     * Optional: when null, generateToken returns null and the success body carries no token.
     */
    private TokenGenerator tokenGenerator;
    /**
     * Must be set before a login reaches the token path, since onLogin is called on it without a
     * null check.
     */
    private DelegateAuthenticationCallable authenticationCallable;

    public OAuth2ServerAuthenticationSuccessHandler(final String authorizationEndpoint,
                                                    final AuthorizationProperties authorizationProperties,
                                                    final OAuth2AuthorizationCodeRequestCache authorizationCodeRequestCache,
                                                    final RegisteredClientRepository clientRepository,
                                                    final OAuth2AuthorizationService oAuth2AuthorizationService) {
        this.authorizationEndpoint = authorizationEndpoint;
        this.authorizationProperties = authorizationProperties;
        this.authorizationCodeRequestCache = authorizationCodeRequestCache;
        this.clientRepository = clientRepository;
        this.oAuth2AuthorizationService = oAuth2AuthorizationService;
    }

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
                                        Authentication authentication) throws IOException, ServletException {
        // 获取原始请求
        SavedRequest savedRequest = requestCache.getRequest(request, response);
        // OAuth2 Response
        if (attemptToHandleOAuth2Response(request, response, authentication, savedRequest)) {
            // True means a redirect or body has already been written, so token generation and the
            // login callback are skipped.
            return;
        }
        // 生成OAuth2.0令牌
        OAuthToken authToken = this.generateToken(authentication);
        // 登录回调
        this.authenticationCallable.onLogin(request, response, authToken == null ? null : authToken.getAccessToken(),
                authentication);
        // 认证成功
        writeResponse(response, ApiResult.ok(authToken));
    }

    /**
     * 根据认证鉴权信息生成OAuth2.0令牌
     *
     * @param authentication 认证鉴权信息
     * @return OAuth2.0 AccessToken
     */
    private OAuthToken generateToken(Authentication authentication) {
        if (this.tokenGenerator == null) {
            return null;
        }
        return this.tokenGenerator.generate(authentication);
    }

    /**
     * 尝试处理统一认证登录成功响应
     *
     * @param request        请求
     * @param response       响应
     * @param authentication 登录用户
     * @param savedRequest   原始请求信息
     * @return 是否已发送响应
     * @throws IOException 异常
     */
    private boolean attemptToHandleOAuth2Response(final HttpServletRequest request,
                                                  final HttpServletResponse response,
                                                  final Authentication authentication,
                                                  final SavedRequest savedRequest) throws IOException {
        if (savedRequest != null) {
            // 如果非请求AuthorizationEndpoint，且存在并且支持重定向
            if (!CharSequenceUtil.equals(obtainServletPath(savedRequest), this.authorizationEndpoint)) {
                return false;
            }
            // A saved authorization request that supportRedirect rejects is not answered here;
            // control falls through to the state-based lookup below.
            if (supportRedirect(savedRequest)) {
                sendRedirect(this.authorizationProperties.getRedirectUriPrefix(),
                        (DefaultSavedRequest) savedRequest, request, response);
                return true;
            }
        }
        // State is read from the login request itself, not from the saved request, and must match
        // the key the entry point cached under.
        final String state = request.getParameter(OAuth2ParameterNames.STATE);
        if (!StringUtils.hasText(state)) {
            log.debug("缺少state参数，无法确定为OAuth2请求");
            return false;
        }
        // 取出缓存的授权码请求
        final OAuth2AuthorizationCodeRequestAuthenticationToken codeRequest =
                this.authorizationCodeRequestCache.getAuthenticationToken(state);
        // A miss means the entry expired after its five minute TTL, was already consumed, or was
        // never cached; the handler answers with a failure body and reports the response as sent.
        if (codeRequest == null) {
            log.error("未找到授权码认证请求信息：{}", state);
            writeResponse(response, ApiResult.fail("认证信息已超时，请重新认证"));
            return true;
        }
        // The client id comes from the cached request, so a client that the repository no longer
        // finds is caught here.
        RegisteredClient client = this.clientRepository.findByClientId(codeRequest.getClientId());
        if (client == null) {
            writeResponse(response, ApiResult.fail("客户端不存在或已禁用"));
            return true;
        }
        // 构建授权请求
        OAuth2AuthorizationRequest authorizationRequest = OAuth2AuthorizationRequest.authorizationCode()
                .authorizationUri(codeRequest.getAuthorizationUri())
                .clientId(codeRequest.getClientId())
                .redirectUri(codeRequest.getRedirectUri())
                .scopes(codeRequest.getScopes())
                .state(codeRequest.getState())
                .additionalParameters(codeRequest.getAdditionalParameters())
                .build();
        // 授权存储
        OAuth2Authorization authorization = authorizationBuilder(client, authentication, authorizationRequest)
                .attribute(OAuth2ParameterNames.STATE, codeRequest.getState())
                .attribute("client_id", codeRequest.getClientId())
                .build();
        // Saving before removing the cache entry means a failed save leaves the entry in place for
        // a retry within its TTL.
        this.oAuth2AuthorizationService.save(authorization);
        // 移除缓存
        this.authorizationCodeRequestCache.removeAuthenticationToken(state);
        // 重定向到第三方客户端Redirect Uri
        String redirectUri = CollectionUtils.isEmpty(client.getRedirectUris()) ? null :
                client.getRedirectUris().stream().filter(CharSequenceUtil::isNotBlank)
                        .findFirst().orElse(null);
        if (StringUtils.hasText(redirectUri)) {
            sendRedirect(request, response, redirectUri);
            return true;
        }
        writeResponse(response, ApiResult.ok("认证成功"));
        return true;
    }

    /**
     * Only DefaultSavedRequest exposes the servlet path; any other implementation makes the whole
     * success handling fail with AuthorizationException.
     */
    private String obtainServletPath(SavedRequest savedRequest) {
        if (savedRequest instanceof DefaultSavedRequest) {
            return ((DefaultSavedRequest) savedRequest).getServletPath();
        }
        throw new AuthorizationException("暂不支持的SavedRequest类型");
    }

    /**
     * Builder OAuth2Authorization
     *
     * @param registeredClient       第三方客户端
     * @param principal              认证/登录用户信息
     * @param authorizationRequest   认证鉴权请求
     * @return OAuth2Authorization.Builder
     */
    private static OAuth2Authorization.Builder authorizationBuilder(RegisteredClient registeredClient,
                                                                    Authentication principal,
                                                                    OAuth2AuthorizationRequest authorizationRequest) {
        // The principal and the rebuilt request are stored as attributes keyed by their class
        // names, and the principal name comes from Authentication.getName().
        return OAuth2Authorization.withRegisteredClient(registeredClient)
                .principalName(principal.getName())
                .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
                .attribute(Principal.class.getName(), principal)
                .attribute(OAuth2AuthorizationRequest.class.getName(), authorizationRequest);
    }

    public void setTokenGenerator(TokenGenerator tokenGenerator) {
        this.tokenGenerator = tokenGenerator;
    }

    public void setAuthenticationCallable(DelegateAuthenticationCallable authenticationCallable) {
        this.authenticationCallable = authenticationCallable;
    }
}
