/*
 * Obtains OAuth access tokens from an authorization server for a given username and terminal. The
 * constructor builds a WebClient bound to the server base URI and starts a background fetch of the
 * server's metadata document, whose body is cached in authServerMetadata. getAccessToken reads the
 * token endpoint from that cache, or queries the metadata again while the cache is still empty,
 * then posts the grant form with basic client credentials. Every failure on that path is returned
 * as a failed ApiResult instead of an error signal.
 */
package com.dortera.cloudt.authorization.api.client.client.service;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.text.CharSequenceUtil;

import com.dortera.cloudt.authorization.api.client.client.common.OAuthClientConstant;
import com.dortera.cloudt.authorization.api.client.client.config.OAuthClientProperties;
import com.dortera.cloudt.authorization.api.client.model.OAuthToken;
import com.dortera.cloudt.authorization.core.AuthorizationUtil;
import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.common.constant.Terminal;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.http.codec.json.Jackson2JsonDecoder;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;

/**
 * 授权服务器请求处理
 *
 */
public class AuthServerRequestHolder {
    private static final Logger log = LogManager.getLogger(AuthServerRequestHolder.class);

    private final OAuthClientProperties oauthClientProperties;
    private final ObjectMapper objectMapper;

    /**
     * Relative path resolved against the base URL given to the HTTP client; the JSON object it
     * returns is read for its "token_endpoint" entry.
     */
    private static final String AUTH_SERVER_METADATA_URI = "/.well-known/oauth-authorization-server";

    /**
     * 授权服务器信息
     */
    private Map<String, Object> authServerMetadata = Collections.emptyMap();

    /**
     * web客户端
     */
    private WebClient webClient;

    /**
     * serverUri must not be blank, otherwise the hutool Assert in init throws before any client is
     * built.
     */
    public AuthServerRequestHolder(OAuthClientProperties oauthClientProperties, String serverUri, ObjectMapper objectMapper) {
        this.oauthClientProperties = oauthClientProperties;
        this.objectMapper = objectMapper;
        init(serverUri);
    }

    public Mono<ApiResult<OAuthToken>> getAccessToken(String username, Terminal terminal) {
        // With an empty cache this only assembles the metadata request; nothing is sent until it
        // is blocked on below.
        Mono<String> urlOptional = getTokenUriOfMetadata();

        // 构建表单数据
        MultiValueMap<String, Object> requestEntity = new LinkedMultiValueMap<>();
        requestEntity.add(OAuthClientConstant.SSO_PARAM_GRANT_TYPE, OAuthClientConstant.SSO_GRANT_TYPE);
        requestEntity.add(OAuthClientConstant.SSO_PARAM_USERNAME, username);
        requestEntity.add(OAuthClientConstant.SSO_PARAM_SCOPE, OAuthClientConstant.SCOPE_DEFAULT);
        // The terminal is sent by its enum constant name, e.g. BACKEND for the provider default.
        requestEntity.add(OAuthClientConstant.SSO_PARAM_TERMINAL, terminal.name());

        // Blocks the caller until the endpoint is known; a failed metadata query, or metadata
        // without "token_endpoint", yields null here, so the blank check answers with a failed
        // result instead of throwing.
        String url = urlOptional.onErrorResume(e -> Mono.empty()).block();
        if (CharSequenceUtil.isBlank(url)) {
            return Mono.just(ApiResult.fail("授权服务异常，获取授权接口路径失败！"));
        }

        String clientAuth = null;
        try {
            // The client authenticates with the fixed CLIENT_ID and the configured secret, encoded
            // by AuthorizationUtil into the Authorization header value.
            clientAuth = AuthorizationUtil.encodeBasicAuth(OAuthClientConstant.CLIENT_ID, oauthClientProperties.getClientSecret());
        } catch (IOException e) {
            return Mono.just(ApiResult.fail("授权服务异常"));
        }
        // retrieve() turns 4xx and 5xx statuses into errors; those, timeouts and decoding errors
        // are logged and replaced by a failed result, so subscribers never receive an error
        // signal.
        return webClient.post()
                .uri(url)
                .header(HttpHeaders.AUTHORIZATION, clientAuth)
                .bodyValue(requestEntity)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<ApiResult<OAuthToken>>() {
                })
                .doOnError(throwable -> log.error("调用授权服务器生成token异常：", throwable))
                .onErrorResume(Throwable.class, e -> Mono.just(ApiResult.fail("认证授权失败")));
    }

    private void init(String serverUri) {
        log.info("初始化OAuth服务认证客户端，服务器端地址：{}", Assert.notBlank(serverUri, "未知OAuth服务端地址"));
        createWebClient(serverUri);
        // Runs the first metadata fetch off the constructing thread so construction does not wait
        // for the server; if it fails, the cache stays empty and each token request queries again.
        CompletableFuture.runAsync(() -> queryAuthServerMetadata().block());
    }

    private void createWebClient(String serverUri) {
        HttpClient httpClient = HttpClient.create()
                .baseUrl(serverUri)
                .responseTimeout(Objects.requireNonNullElse(oauthClientProperties.getReadTimeout(), Duration.ofSeconds(30)));
        ReactorClientHttpConnector httpConnector = new ReactorClientHttpConnector(httpClient);
        this.webClient = WebClient.builder()
                .clientConnector(httpConnector)
                .codecs(codec -> codec.defaultCodecs().jackson2JsonDecoder(new Jackson2JsonDecoder(objectMapper)))
                .build();
    }

    /**
     * Each subscription sends a new GET, and a successful body replaces the cached map, so
     * fallback lookups also refresh the cache.
     */
    private Mono<Map<String, Object>> queryAuthServerMetadata() {
        return webClient.get()
                .uri(AUTH_SERVER_METADATA_URI)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<Map<String, Object>>() {
                })
                .doOnError(throwable -> log.error("查询OAuth服务元数据失败：", throwable))
                .doOnNext(data -> authServerMetadata = data);
    }

    private Mono<String> getTokenUriOfMetadata() {
        String key = "token_endpoint";
        // Once the cache is filled it is trusted: if it lacks the key an empty Mono is returned
        // without re-querying, e.g. cached metadata holding only "issuer" makes every token
        // request fail.
        if (!authServerMetadata.isEmpty()) {
            String uri = (String) authServerMetadata.get(key);
            return uri == null ? Mono.empty() : Mono.just(uri);
        }

        return queryAuthServerMetadata()
                .filter(t -> !t.isEmpty() && t.containsKey(key))
                .map(t -> (String) t.get(key));
    }
}
