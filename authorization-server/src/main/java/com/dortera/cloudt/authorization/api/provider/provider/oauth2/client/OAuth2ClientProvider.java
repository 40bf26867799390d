/*
 * Loads OAuth2 client settings from AuthorizationProperties after startup and uses them to turn
 * authorization codes into tokens. run starts initConfig in the background, and initConfig builds
 * one config object for the primary client and one for each external client, filling any endpoint
 * left blank from the server's OIDC or OAuth2 metadata documents. getSettings lazily builds a
 * cached summary, which initConfig clears once loading ends. code2AccessToken posts the code to
 * the primary client's token endpoint and returns its answer as-is, while for an external client a
 * resolver looks up the user and a local token is generated and cached. The setters and
 * addOAuth2ClientUserResolver feed the external path, which uses tokenGenerator and
 * authenticationCache without null checks.
 */
package com.dortera.cloudt.authorization.api.provider.provider.oauth2.client;

import cn.hutool.core.text.CharSequenceUtil;

import com.dortera.cloudt.authorization.api.client.config.AuthorizationProperties;
import com.dortera.cloudt.authorization.api.client.config.support.AuthenticationCache;
import com.dortera.cloudt.authorization.api.client.model.OAuthToken;
import com.dortera.cloudt.authorization.api.provider.model.bo.OAuth2ClientConfigBO;
import com.dortera.cloudt.authorization.api.provider.model.vo.resp.OAuth2SettingRespVO;
import com.dortera.cloudt.authorization.api.provider.provider.oauth2.client.support.OAuth2ClientUserResolver;
import com.dortera.cloudt.authorization.api.provider.security.generator.token.TokenGenerator;
import com.dortera.cloudt.authorization.sdk.util.RestTemplateFactory;
import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.security.entity.GeneralUserDetails;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.NonNull;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

public class OAuth2ClientProvider implements ApplicationRunner {

    private static final Logger log = LogManager.getLogger(OAuth2ClientProvider.class);
    /**
     * Path of the OAuth2 authorization server metadata document, appended to a client's server
     * address and queried only when the OIDC document yields no endpoint.
     */
    private static final String URI_AUTHORIZATION = "/.well-known/oauth-authorization-server";

    /**
     * Path of the OIDC discovery document, which buildConfigBo queries only when no userinfo
     * endpoint is configured.
     */
    private static final String URI_OIDC = "/.well-known/openid-configuration";

    private final AuthorizationProperties authorizationProperties;
    private final RestTemplate restTemplate;
    /**
     * Stays null until initConfig finishes, and also when no primary client ID is configured;
     * volatile so request threads see the value written by the background init thread.
     */
    private volatile OAuth2ClientConfigBO clientConfig = null;

    /**
     * Keyed by client ID, so a duplicate ID in the properties overwrites the earlier entry.
     */
    private final Map<String,OAuth2ClientConfigBO> externalClientConfigMap = new ConcurrentHashMap<>();
    private TokenGenerator tokenGenerator;
    private AuthenticationCache authenticationCache;
    private OAuth2ClientUserResolver defaultUserResolver;
    /**
     * Looked up by client ID in exchangeTokenForExternal; a client with no entry falls back to
     * defaultUserResolver.
     */
    private final Map<String,OAuth2ClientUserResolver> userResolverMap = new HashMap<>();

    /**
     * Summary cache built on first use by getSettings and reset to null by initConfig.
     */
    private volatile OAuth2SettingRespVO oAuth2SettingRespVO;

    public OAuth2ClientProvider(AuthorizationProperties authorizationProperties) {
        this.authorizationProperties = authorizationProperties;
        // The same template serves metadata queries, token requests and the resolvers' calls.
        this.restTemplate = buildRestTemplate();
    }

    public void setTokenGenerator(TokenGenerator tokenGenerator) {
        this.tokenGenerator = tokenGenerator;
    }

    public void setAuthenticationCache(AuthenticationCache authenticationCache) {
        this.authenticationCache = authenticationCache;
    }

    public void setDefaultUserResolver(OAuth2ClientUserResolver defaultUserResolver) {
        this.defaultUserResolver = defaultUserResolver;
    }

    /**
     * Registering a second resolver for the same clientId replaces the first.
     */
    public void addOAuth2ClientUserResolver(String clientId, OAuth2ClientUserResolver resolver) {
        this.userResolverMap.put(clientId, resolver);
    }

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // True only when there is neither a primary client ID nor any external client; in that
        // case nothing loads and getSettings returns an empty summary.
        boolean noConfig = (authorizationProperties.getOauth2Client() == null || CharSequenceUtil.isBlank(authorizationProperties.getOauth2Client().getClientId()))
                && CollectionUtils.isEmpty(authorizationProperties.getExternalOauth2Clients());
        if(noConfig) {
            return;
        }
        // Runs on the common pool, so startup does not wait for network calls. Until the task
        // ends, getClientConfig returns null and code2AccessToken answers "unknown client". A
        // failed assertion only gets logged and stops the clients after it from loading, and
        // because the primary client is built first, its failure leaves every external client
        // unloaded.
        CompletableFuture.runAsync(this::initConfig).whenComplete((res, exp) -> {
            if(exp == null) {
                log.info("初始化OAuth2 Client配置成功！");
            } else {
                log.error("初始化OAuth2 Client配置失败：", exp);
            }
        });
    }


    /**
     * Double-checked locking on the class. If a call comes before loading ends, it caches a
     * summary with no clients, but initConfig then resets the cache, so the next call rebuilds it
     * with the loaded clients.
     */
    public OAuth2SettingRespVO getSettings() {
        if(oAuth2SettingRespVO == null) {
            synchronized (OAuth2ClientProvider.class) {
                if(oAuth2SettingRespVO == null) {
                    oAuth2SettingRespVO = new OAuth2SettingRespVO();
                    if(clientConfig != null) {
                        oAuth2SettingRespVO.setClientId(clientConfig.getClientId());
                        oAuth2SettingRespVO.setAuthorizeEndpoint(clientConfig.getAuthorizeEndpoint());
                    }
                    if(externalClientConfigMap.isEmpty()) {
                        oAuth2SettingRespVO.setExternalClients(Collections.emptyList());
                    } else {
                        // The order of the list follows the iteration order of the
                        // ConcurrentHashMap, not the order of the properties.
                        List<OAuth2SettingRespVO.ExternalClient> clients = externalClientConfigMap.values().stream().map(t -> {
                            OAuth2SettingRespVO.ExternalClient c = new OAuth2SettingRespVO.ExternalClient();
                            c.setClientId(t.getClientId());
                            c.setClientName(t.getClientName());
                            c.setClientIcon(t.getClientIcon());
                            c.setAuthorizeEndpoint(t.getAuthorizeEndpoint());
                            return c;
                        }).collect(Collectors.toList());
                        oAuth2SettingRespVO.setExternalClients(clients);
                    }
                }
            }
        }
        return oAuth2SettingRespVO;
    }

    /**
     * The primary client is checked first and the external map second; the result is null for an
     * unknown ID or before loading ends, otherwise copy() of the stored config.
     */
    public OAuth2ClientConfigBO getClientConfig(@NonNull String clientId) {
        if(clientConfig != null && CharSequenceUtil.equals(clientId, clientConfig.getClientId())) {
            return clientConfig.copy();
        }
        OAuth2ClientConfigBO cfg = externalClientConfigMap.get(clientId);
        return cfg == null ? null : cfg.copy();
    }
    /**
     * Any ID other than the primary client's takes the external path, which includes every ID
     * while clientConfig is still null, so a primary ID can only match after loading.
     */
    public ApiResult<OAuthToken> code2AccessToken(@NonNull String clientId, @NonNull String code, @NonNull String redirectUri, String codeVerifier) {
        boolean external = false;
        OAuth2ClientConfigBO cfg = null;
        if(clientConfig != null && CharSequenceUtil.equals(clientId,clientConfig.getClientId())) {
            cfg = clientConfig;
        } else {
            external = true;
            cfg = externalClientConfigMap.get(clientId);
        }
        if(cfg == null) {
            return ApiResult.fail("未知OAuth2客户端");
        }
        // Standard authorization-code form fields; code_verifier is added only when a PKCE
        // verifier is present.
        MultiValueMap<String,Object> postParam = new LinkedMultiValueMap<>(8);
        postParam.add("client_id", cfg.getClientId());
        postParam.add("client_secret", cfg.getClientSecret());
        postParam.add("grant_type", AuthorizationGrantType.AUTHORIZATION_CODE.getValue());
        postParam.add("code", code);
        postParam.add("redirect_uri", redirectUri);
        if(StringUtils.hasText(codeVerifier)){
            postParam.add("code_verifier",codeVerifier);
        }
        // External clients get no direct post; their resolver receives these parameters and
        // performs the exchange itself.
        if(external) {
            return exchangeTokenForExternal(cfg, postParam);
        }
        try {
            // Expects the primary token endpoint to answer in this platform's
            // ApiResult<OAuthToken> wrapper. A non-2xx status and any exception both become a
            // failure result.
            ResponseEntity<ApiResult<OAuthToken>> resp = restTemplate.exchange(cfg.getTokenEndpoint(), HttpMethod.POST, new HttpEntity<>(postParam), new ParameterizedTypeReference<ApiResult<OAuthToken>>() {
            });
            if(resp.getStatusCode().is2xxSuccessful()) {
                return resp.getBody();
            }
            log.error("授权码转token失败：{}", resp.getStatusCode());
            return ApiResult.fail("获取认证token失败");
        } catch (Exception e) {
            log.error("获取认证token失败：", e);
            return ApiResult.fail("获取认证token失败！");
        }
    }

    private ApiResult<OAuthToken> exchangeTokenForExternal(OAuth2ClientConfigBO cfg, MultiValueMap<String,Object> postParam) {
        // A resolver registered for this client ID wins; otherwise the default is used, and with
        // neither the call fails.
        OAuth2ClientUserResolver resolver = userResolverMap.getOrDefault(cfg.getClientId(), defaultUserResolver);
        if(resolver == null) {
            return ApiResult.fail("未配置OAuth2用户信息解析方式");
        }
        // Receives the shared template, the client config and the form fields so it can call the
        // external server and map the answer to a local user.
        GeneralUserDetails user = resolver.resolveUsername(restTemplate, cfg, postParam);
        if(user == null) {
            return ApiResult.fail("未查询到有效的用户信息");
        }
        // Built with an empty authority list, and the user's password is passed as the
        // credentials.
        UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(user.getUsername(), user.getPassword(), Collections.emptyList());
        OAuthToken token = tokenGenerator.generate(authentication);
        // Stores the user details under the new access token, for the token TTL or, when
        // cachePrincipalDuration returns null, without a duration.
        this.authenticationCache.setUserDetail(token.getAccessToken(),user, cachePrincipalDuration());
        return ApiResult.ok(token);
    }

    /**
     * Returns tokenTtl only when it is set and positive, so a TTL of PT2H gives two hours, while a
     * null, zero or negative TTL gives null.
     */
    private Duration cachePrincipalDuration() {
        if(this.authorizationProperties.getTokenTtl() != null && this.authorizationProperties.getTokenTtl().getSeconds() > 0) {
            return this.authorizationProperties.getTokenTtl();
        }
        return null;
    }

    /**
     * Requires the same conditions run checks; clients are built one after another, and each build
     * may make up to two blocking metadata requests.
     */
    private void initConfig() {
        if(authorizationProperties.getOauth2Client() != null && CharSequenceUtil.isNotBlank(authorizationProperties.getOauth2Client().getClientId())) {
            this.clientConfig = buildConfigBo(authorizationProperties.getOauth2Client());
        }
        if(!CollectionUtils.isEmpty(authorizationProperties.getExternalOauth2Clients())) {
            for(AuthorizationProperties.OAuth2Client externalOauth2Client : authorizationProperties.getExternalOauth2Clients()) {
                externalClientConfigMap.put(externalOauth2Client.getClientId(), buildConfigBo(externalOauth2Client));
            }
        }
        // 配置加载完成前查询的设置不再沿用
        synchronized (OAuth2ClientProvider.class) {
            oAuth2SettingRespVO = null;
        }
    }

    /**
     * For each of the userinfo, authorize and token endpoints, a configured value wins and must
     * start with "http", compared case-insensitively. Otherwise the OIDC document is consulted,
     * then the authorization metadata. For example, with the userinfo endpoint set and the other
     * two blank, oidcConfig is an empty map, so the authorization metadata is fetched once and
     * supplies both of the remaining endpoints.
     */
    private OAuth2ClientConfigBO buildConfigBo(AuthorizationProperties.OAuth2Client client) {
        // These assertions throw IllegalArgumentException, which aborts initConfig for this client
        // and every client after it.
        Assert.hasText(client.getClientId(), "客户端ID不为空");
        Assert.hasText(client.getClientSecret(), () -> client.getClientId() + "客户端secret为空");
        Assert.hasText(client.getServerAddress(), () -> client.getClientId() + "服务端地址为空");
        OAuth2ClientConfigBO configBO = new OAuth2ClientConfigBO();
        configBO.setClientId(client.getClientId());
        configBO.setClientSecret(client.getClientSecret());
        configBO.setClientName(client.getClientName());
        configBO.setClientIcon(client.getClientIcon());
        // authorizationConfig is fetched lazily, at most once per client, and then shared by the
        // authorize and token lookups.
        Map<String, Object> authorizationConfig = null, oidcConfig = null;
        if(StringUtils.hasText(client.getUserinfoEndpoint())) {
            Assert.isTrue(client.getUserinfoEndpoint().toLowerCase().startsWith("http"), ()-> client.getClientId() + " UserinfoEndpoint必须是全路径");
            configBO.setUserinfoEndpoint(client.getUserinfoEndpoint());
            // An empty map makes the lookups below return null, which sends them on to the
            // authorization metadata.
            oidcConfig = Collections.emptyMap();
        } else {
            // queryServerConfig returns an empty map on failure, so an unreachable server shows up
            // as the missing-endpoint assertion below.
            oidcConfig = queryServerConfig(client.getServerAddress() + URI_OIDC);
            String userinfoEndpoint = (String)oidcConfig.get("userinfo_endpoint");
            Assert.hasText(userinfoEndpoint, "OAuth2客户端的userinfoEndpoint未配置");
            configBO.setUserinfoEndpoint(userinfoEndpoint);
        }
        if(StringUtils.hasText(client.getAuthorizeEndpoint())) {
            Assert.isTrue(client.getAuthorizeEndpoint().toLowerCase().startsWith("http"), ()-> client.getClientId() + " AuthorizeEndpoint必须是全路径");
            configBO.setAuthorizeEndpoint(client.getAuthorizeEndpoint());
        } else {
            String authorizeEndpoint = (String)oidcConfig.get("authorization_endpoint");
            if(!StringUtils.hasText(authorizeEndpoint)) {
                if(authorizationConfig == null) {
                    authorizationConfig = queryServerConfig(client.getServerAddress() + URI_AUTHORIZATION);
                }
                authorizeEndpoint = (String) authorizationConfig.get("authorization_endpoint");
            }
            Assert.hasText(authorizeEndpoint, () -> client.getClientId() + " AuthorizeEndpoint未配置");
            configBO.setAuthorizeEndpoint(authorizeEndpoint);
        }
        if(StringUtils.hasText(client.getTokenEndpoint())) {
            Assert.isTrue(client.getTokenEndpoint().toLowerCase().startsWith("http"), ()-> client.getClientId() + " TokenEndpoint必须是全路径");
            configBO.setTokenEndpoint(client.getTokenEndpoint());
        } else {
            String tokenEndpoint = (String)oidcConfig.get("token_endpoint");
            if(!StringUtils.hasText(tokenEndpoint)) {
                if(authorizationConfig == null) {
                    authorizationConfig = queryServerConfig(client.getServerAddress() + URI_AUTHORIZATION);
                }
                tokenEndpoint = (String) authorizationConfig.get("token_endpoint");
            }
            Assert.hasText(tokenEndpoint, "OAuth2客户端的tokenEndpoint未配置");
            configBO.setTokenEndpoint(tokenEndpoint);
        }
        return configBO;
    }



    private RestTemplate buildRestTemplate() {
        return RestTemplateFactory.instance();
    }
    private Map<String, Object> queryServerConfig(String url) {
        try {
            // A GET with no request entity, whose JSON body is read as a map of strings to
            // objects.
            ResponseEntity<Map<String, Object>> resp = restTemplate.exchange(url, HttpMethod.GET, null, new ParameterizedTypeReference<Map<String, Object>>() {});
            if(resp.getStatusCode().is2xxSuccessful()) {
                log.info("查询OAuth2服务端配置成功：{}", resp.getBody());
                return resp.getBody();
            }
            log.warn("查询OAuth2服务端配置失败：{}", resp.getStatusCode());
        } catch (Exception e) {
            log.error("查询OAuth2服务端配置异常", e);
        }
        // Reached for a non-2xx status or any exception, so callers see missing keys instead of an
        // error.
        return Collections.emptyMap();
    }
}
