/*
 * Stores RegisteredClient definitions as OAuth2RegisteredClientDO rows and serves lookups by
 * primary id and by clientId through two separate in-memory Caffeine caches. save checks that the
 * clientId is unique, writes the converted row, then evicts cache entries. findById and
 * findByClientId read their cache first, fall back to the database, convert with toBo and cache
 * the result. Set-valued fields are stored as comma-joined strings and the settings maps as JSON.
 */
package com.dortera.cloudt.authorization.api.provider.service.impl;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.IdUtil;

import com.dortera.cloudt.authorization.api.provider.model.entity.OAuth2RegisteredClientDO;
import com.dortera.cloudt.authorization.api.provider.service.repository.OAuth2RegisteredClientRepo;
import com.dortera.cloudt.authorization.api.provider.service.repository.OAuth2RegisteredClientRepoProc;
import com.dortera.yst.core.annotation.TenantTransaction;
import com.dortera.yst.core.annotation.common.TenantIsolateType;
import com.fasterxml.jackson.core.type.TypeReference;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.oauth2.core.OAuth2TokenFormat;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.security.oauth2.server.authorization.config.ClientSettings;
import org.springframework.security.oauth2.server.authorization.config.ConfigurationSettingNames;
import org.springframework.security.oauth2.server.authorization.config.TokenSettings;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 *  客户端JPA实现
 *  查询结果使用caffeine本地缓存
 */
@TenantTransaction(isolateType = TenantIsolateType.DEFAULT)
public class JpaRegisteredClientRepository extends BaseCustomAuthorizationService implements RegisteredClientRepository {

  private static final Logger log = LogManager.getLogger(JpaRegisteredClientRepository.class);

  private final OAuth2RegisteredClientRepo oAuth2RegisteredClientRepo;

  private final OAuth2RegisteredClientRepoProc oAuth2RegisteredClientRepoProc;

  /**
   * Keyed by row id. Each cache holds at most 50 entries and drops an entry 2 hours after it was
   * written, so changes that do not pass through this instance's save can stay invisible for up to
   * 2 hours.
   */
  private final Cache<String, RegisteredClient> clientCacheForId
      = Caffeine.newBuilder().maximumSize(50).expireAfterWrite(Duration.ofHours(2)).build();
  /**
   * Keyed by clientId. save clears this cache entirely rather than one key, so a client whose
   * clientId changed cannot keep resolving under the old value.
   */
  private final Cache<String, RegisteredClient> clientCacheForClientId
      = Caffeine.newBuilder().maximumSize(50).expireAfterWrite(Duration.ofHours(2)).build();

  public JpaRegisteredClientRepository(OAuth2RegisteredClientRepo oAuth2RegisteredClientRepo,
                                       OAuth2RegisteredClientRepoProc oAuth2RegisteredClientRepoProc) {
    this.oAuth2RegisteredClientRepo = oAuth2RegisteredClientRepo;
    this.oAuth2RegisteredClientRepoProc = oAuth2RegisteredClientRepoProc;
  }

  /**
   * 保存客户端
   *
   * @param registeredClient   客户端
   */
  public void save(RegisteredClient registeredClient) {
    // A null client is logged and ignored, while a blank clientId throws IllegalArgumentException.
    if (registeredClient == null) {
      log.error("保存RegisteredClient为空");
      return;
    }
    Assert.hasText(registeredClient.getClientId(), "clientId为空");

    // The client's own id is passed along with its clientId. A true result throws before anything
    // is written, so a duplicate clientId never reaches the table.
    boolean exists = oAuth2RegisteredClientRepoProc.existsClientId(registeredClient.getClientId(), registeredClient.getId());
    Assert.isTrue(!exists, "clientId已存在");

    OAuth2RegisteredClientDO registeredClientDO = toDo(registeredClient);
    oAuth2RegisteredClientRepo.save(registeredClientDO);
    clientCacheForId.invalidate(registeredClientDO.getId());
    clientCacheForClientId.invalidateAll();
  }

  /**
   * 根据ID查询客户端
   *
   * @param id   ID
   * @return 客户端
   */
  @Override
  public RegisteredClient findById(String id) {
    if (!StringUtils.hasText(id)) {
      log.error("ID为空");
      return null;
    }

    // A cache hit returns the shared cached instance with no database access.
    RegisteredClient client = clientCacheForId.getIfPresent(id);
    if (client != null) {
      return client;
    }

    OAuth2RegisteredClientDO clientDO = oAuth2RegisteredClientRepo.findById(id).orElse(null);

    // Misses are not cached, so repeated lookups of an unknown id each reach the database.
    if (clientDO == null) {
      log.warn("RegisteredClient【{}】不存在", id);
      return null;
    }

    client = toBo(clientDO);
    // Cached under the requested id, the same key that save later invalidates.
    clientCacheForId.put(id, client);

    return client;
  }

  /**
   * 根据clientId查询客户端
   *
   * @param clientId   clientId
   * @return 客户端
   */
  @Override
  public RegisteredClient findByClientId(String clientId) {
    if (!StringUtils.hasText(clientId)) {
      log.error("clientId为空");
      return null;
    }

    RegisteredClient client = clientCacheForClientId.getIfPresent(clientId);
    if (client != null) {
      return client;
    }

    OAuth2RegisteredClientDO clientDO = oAuth2RegisteredClientRepoProc.getByClientId(clientId);
    if (clientDO == null) {
      log.warn("RegisteredClient【{}】不存在", clientId);
      return null;
    }

    client = toBo(clientDO);
    // Cached under the lookup clientId; only save's invalidateAll or expiry removes it.
    clientCacheForClientId.put(clientId, client);

    return client;
  }

  /**
   * BO转为DO
   *
   * @param registeredClient 客户端
   * @return DO
   */
  private OAuth2RegisteredClientDO toDo(RegisteredClient registeredClient) {
    OAuth2RegisteredClientDO clientDO = new OAuth2RegisteredClientDO();
    // A null, empty or whitespace-only id is replaced with a hyphen-free random UUID, as in the
    // authorization service.
    clientDO.setId(CharSequenceUtil.blankToDefault(registeredClient.getId(), IdUtil.fastSimpleUUID()));
    clientDO.setClientId(registeredClient.getClientId());
    clientDO.setClientIdIssuedAt(toLocalDateTime(registeredClient.getClientIdIssuedAt()));
    clientDO.setClientSecret(registeredClient.getClientSecret());
    clientDO.setClientSecretExpiresAt(toLocalDateTime(registeredClient.getClientSecretExpiresAt()));
    clientDO.setClientName(registeredClient.getClientName());

    // A set such as {client_secret_basic, private_key_jwt} becomes
    // "client_secret_basic,private_key_jwt", in set iteration order; an empty set leaves the
    // column unset.
    if (!CollectionUtils.isEmpty(registeredClient.getClientAuthenticationMethods())) {
      String methods = registeredClient.getClientAuthenticationMethods().stream()
          .map(ClientAuthenticationMethod::getValue).collect(Collectors.joining(","));
      clientDO.setClientAuthenticationMethods(methods);
    }

    if (!CollectionUtils.isEmpty(registeredClient.getAuthorizationGrantTypes())) {
      String grantTypes = registeredClient.getAuthorizationGrantTypes().stream()
          .map(AuthorizationGrantType::getValue).collect(Collectors.joining(","));
      clientDO.setAuthorizationGrantTypes(grantTypes);
    }

    // An empty collection gives an empty string. Values must not contain commas, because toBo
    // splits these columns on commas.
    clientDO.setRedirectUris(StringUtils.collectionToCommaDelimitedString(registeredClient.getRedirectUris()));
    clientDO.setScopes(StringUtils.collectionToCommaDelimitedString(registeredClient.getScopes()));

    // Settings maps go to JSON and come back in toBo through withSettings.
    clientDO.setClientSettings(toJsonString(registeredClient.getClientSettings().getSettings()));
    clientDO.setTokenSettings(toJsonString(registeredClient.getTokenSettings().getSettings()));

    return clientDO;
  }

  /**
   * DO转为BO
   *
   * @param clientDO 客户端
   * @return BO
   */
  private RegisteredClient toBo(OAuth2RegisteredClientDO clientDO) {
    // Each column is split on commas into a set, so duplicates collapse; for example, "a,b,a"
    // yields {a, b}.
    Set<String> clientAuthenticationMethods = StringUtils.commaDelimitedListToSet(clientDO.getClientAuthenticationMethods());
    Set<String> authorizationGrantTypes = StringUtils.commaDelimitedListToSet(clientDO.getAuthorizationGrantTypes());
    Set<String> redirectUris = StringUtils.commaDelimitedListToSet(clientDO.getRedirectUris());
    Set<String> clientScopes = StringUtils.commaDelimitedListToSet(clientDO.getScopes());

    RegisteredClient.Builder builder = RegisteredClient
        .withId(clientDO.getId())
        .clientId(clientDO.getClientId())
        .clientIdIssuedAt(toInstant(clientDO.getClientIdIssuedAt()))
        .clientSecret(clientDO.getClientSecret())
        .clientSecretExpiresAt(toInstant(clientDO.getClientSecretExpiresAt()))
        .clientName(clientDO.getClientName())
        .clientAuthenticationMethods(authenticationMethods -> clientAuthenticationMethods.forEach(authenticationMethod ->
            authenticationMethods.add(new ClientAuthenticationMethod(authenticationMethod))))
        .authorizationGrantTypes(grantTypes -> authorizationGrantTypes.forEach(grantType ->
            grantTypes.add(new AuthorizationGrantType(grantType))))
        .redirectUris(uris -> uris.addAll(redirectUris))
        .scopes(scopes -> scopes.addAll(clientScopes));

    Map<String, Object> clientSettingsMap = toJsonObj(clientDO.getClientSettings(), new TypeReference<Map<String, Object>>() {
    });
    builder.clientSettings(ClientSettings.withSettings(clientSettingsMap).build());

    Map<String, Object> tokenSettingsMap = toJsonObj(clientDO.getTokenSettings(), new TypeReference<Map<String, Object>>() {
    });
    TokenSettings.Builder tokenSettingsBuilder = TokenSettings.withSettings(tokenSettingsMap);

    // 未配置令牌格式时，默认 SELF_CONTAINED
    if (!tokenSettingsMap.containsKey(ConfigurationSettingNames.Token.ACCESS_TOKEN_FORMAT)) {
      tokenSettingsBuilder.accessTokenFormat(OAuth2TokenFormat.SELF_CONTAINED);
    }

    builder.tokenSettings(tokenSettingsBuilder.build());
    return builder.build();
  }

}
