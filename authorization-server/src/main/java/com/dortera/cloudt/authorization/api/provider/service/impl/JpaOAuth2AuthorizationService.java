package com.dortera.cloudt.authorization.api.provider.service.impl;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.ObjectUtil;

import com.dortera.cloudt.authorization.api.provider.model.entity.OAuth2AuthorizationDO;
import com.dortera.cloudt.authorization.api.provider.service.repository.OAuth2AuthenticationRepo;
import com.dortera.cloudt.authorization.api.provider.service.repository.OAuth2AuthenticationRepoProc;
import com.dortera.yst.core.annotation.TenantTransaction;
import com.dortera.yst.core.annotation.common.TenantIsolateType;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2AuthorizationCode;
import org.springframework.security.oauth2.core.OAuth2RefreshToken;
import org.springframework.security.oauth2.core.OAuth2TokenType;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 *  OAuth2授权JPA实现
 */
@TenantTransaction(isolateType = TenantIsolateType.DEFAULT)
public class JpaOAuth2AuthorizationService extends BaseCustomAuthorizationService implements OAuth2AuthorizationService {

  private static final Logger log = LogManager.getLogger(JpaOAuth2AuthorizationService.class);

  /**
   * Used only by toBo, to resolve the client a stored row points to; an unresolvable client makes
   * toBo fail its assertion instead of returning null.
   */
  private final RegisteredClientRepository registeredClientRepository;

  /**
   * Handles whole-entity save and lookup by primary key.
   */
  private final OAuth2AuthenticationRepo oAuth2AuthenticationRepo;

  /**
   * Handles deletion by id and lookup by token value and type.
   */
  private final OAuth2AuthenticationRepoProc oAuth2AuthenticationRepoProc;

  public JpaOAuth2AuthorizationService(RegisteredClientRepository registeredClientRepository,
                                       OAuth2AuthenticationRepo oAuth2AuthenticationRepo,
                                       OAuth2AuthenticationRepoProc oAuth2AuthenticationRepoProc) {
    this.registeredClientRepository = registeredClientRepository;
    this.oAuth2AuthenticationRepo = oAuth2AuthenticationRepo;
    this.oAuth2AuthenticationRepoProc = oAuth2AuthenticationRepoProc;
  }

  @Override
  public void save(OAuth2Authorization authorization) {
    // A null authorization is logged and ignored rather than thrown, so the caller gets no error.
    if (authorization == null) {
      log.error("authorization为空");
      return;
    }

    OAuth2AuthorizationDO auth2AuthorizationDO = toDo(authorization);
    oAuth2AuthenticationRepo.save(auth2AuthorizationDO);
  }

  @Override
  public void remove(OAuth2Authorization authorization) {
    // 只支持全量的删除
    if (authorization == null || !StringUtils.hasText(authorization.getId())) {
      log.error("删除authorization失败");
      return;
    }

    // Deletion uses the id alone; the token values held by the passed authorization are never
    // consulted.
    oAuth2AuthenticationRepoProc.delete(authorization.getId());
  }

  @Override
  public OAuth2Authorization findById(String id) {
    // A blank id is logged and answered with null, the same result as an id with no row.
    if (!StringUtils.hasText(id)) {
      log.error("查询authorization失败，ID为空");
      return null;
    }

    OAuth2AuthorizationDO authorizationDO = oAuth2AuthenticationRepo.findById(id).orElse(null);

    // A missing row comes back as null, because toBo maps a null row to null.
    return toBo(authorizationDO);
  }

  @Override
  public OAuth2Authorization findByToken(String token, OAuth2TokenType tokenType) {
    // Unlike findById, a null or blank token throws IllegalArgumentException instead of returning
    // null.
    Assert.hasText(token, "token为空");
    OAuth2AuthorizationDO authorizationDO = oAuth2AuthenticationRepoProc.getByToken(token, tokenType);
    return toBo(authorizationDO);
  }

  /**
   * 转为DO
   *
   * @param authorization 授权信息
   * @return DO
   */
  private OAuth2AuthorizationDO toDo(OAuth2Authorization authorization) {
    // Builds a fresh row on every call: columns for tokens the authorization lacks are never set
    // here, so a row carries only the tokens present at save time.
    OAuth2AuthorizationDO authorizationDO = new OAuth2AuthorizationDO();
    // A null, empty or whitespace-only id is replaced with a hyphen-free random UUID.
    authorizationDO.setId(CharSequenceUtil.blankToDefault(authorization.getId(), IdUtil.fastSimpleUUID()));
    authorizationDO.setRegisteredClientId(authorization.getRegisteredClientId());
    authorizationDO.setPrincipalName(authorization.getPrincipalName());

    if (authorization.getAuthorizationGrantType() != null) {
      authorizationDO.setAuthorizationGrantType(authorization.getAuthorizationGrantType().getValue());
    }

    authorizationDO.setAttributes(toJsonString(authorization.getAttributes()));
    // The state attribute gets its own column as well as sitting inside the attributes JSON; toBo
    // writes the column back on top of the JSON value.
    authorizationDO.setState(authorization.getAttribute("state"));

    OAuth2Authorization.Token<OAuth2AuthorizationCode> authorizationCode =
        authorization.getToken(OAuth2AuthorizationCode.class);
    // For each token kind, value and times are written only when the inner token exists, but
    // metadata is written whenever the holder exists.
    if (authorizationCode != null) {
      OAuth2AuthorizationCode token = authorizationCode.getToken();
      if (token != null) {
        authorizationDO.setAuthorizationCodeValue(token.getTokenValue());
        authorizationDO.setAuthorizationCodeIssuedAt(toLocalDateTime(token.getIssuedAt()));
        authorizationDO.setAuthorizationCodeExpiresAt(toLocalDateTime(token.getExpiresAt()));
      }
      authorizationDO.setAuthorizationCodeMetadata(toJsonString(authorizationCode.getMetadata()));
    }

    OAuth2Authorization.Token<OAuth2AccessToken> accessToken =
        authorization.getToken(OAuth2AccessToken.class);
    if (accessToken != null) {
      OAuth2AccessToken token = accessToken.getToken();
      if (token != null) {
        authorizationDO.setAccessTokenValue(token.getTokenValue());
        authorizationDO.setAccessTokenIssuedAt(toLocalDateTime(token.getIssuedAt()));
        authorizationDO.setAccessTokenExpiresAt(toLocalDateTime(token.getExpiresAt()));
        // A missing token type leaves the column unset, which toBo then reads back as a null type.
        if (token.getTokenType() != null) {
          authorizationDO.setAccessTokenType(token.getTokenType().getValue());
        }
        // Stored as JSON so that toBo can parse it straight back into a Set<String>.
        authorizationDO.setAccessTokenScopes(toJsonString(token.getScopes()));
      }
      authorizationDO.setAccessTokenMetadata(toJsonString(accessToken.getMetadata()));
    }

    OAuth2Authorization.Token<OidcIdToken> oidcIdToken =
        authorization.getToken(OidcIdToken.class);
    if (oidcIdToken != null) {
      OidcIdToken token = oidcIdToken.getToken();
      if (token != null) {
        authorizationDO.setOidcIdTokenValue(token.getTokenValue());
        authorizationDO.setOidcIdTokenIssuedAt(toLocalDateTime(token.getIssuedAt()));
        authorizationDO.setOidcIdTokenExpiresAt(toLocalDateTime(token.getExpiresAt()));
      }
      authorizationDO.setOidcIdTokenMetadata(toJsonString(oidcIdToken.getMetadata()));
    }

    OAuth2Authorization.Token<OAuth2RefreshToken> refreshToken =
        authorization.getRefreshToken();
    if (refreshToken != null) {
      OAuth2RefreshToken token = refreshToken.getToken();
      if (token != null) {
        authorizationDO.setRefreshTokenValue(token.getTokenValue());
        authorizationDO.setRefreshTokenIssuedAt(toLocalDateTime(token.getIssuedAt()));
        authorizationDO.setRefreshTokenExpiresAt(toLocalDateTime(token.getExpiresAt()));
      }
      authorizationDO.setRefreshTokenMetadata(toJsonString(refreshToken.getMetadata()));
    }

    return authorizationDO;
  }

  /**
   * DO转为BO
   *
   * @param authorizationDO 授权信息
   * @return BO
   */
  public OAuth2Authorization toBo(OAuth2AuthorizationDO authorizationDO) {
    // Null in, null out, so both finders can pass a missing row straight through.
    if (authorizationDO == null) {
      return null;
    }

    String clientId = authorizationDO.getRegisteredClientId();
    // Both assertions throw IllegalArgumentException, so a row with a blank client id, or one
    // whose client no longer exists, makes a lookup throw rather than return null.
    Assert.hasText(clientId, "未知token的clientId");

    RegisteredClient client = registeredClientRepository.findById(clientId);
    Assert.notNull(client, "客户端不存在");

    OAuth2Authorization.Builder builder = OAuth2Authorization.withRegisteredClient(client);
    builder.id(authorizationDO.getId());
    builder.principalName(authorizationDO.getPrincipalName());

    if (StringUtils.hasText(authorizationDO.getAuthorizationGrantType())) {
      builder.authorizationGrantType(new AuthorizationGrantType(authorizationDO.getAuthorizationGrantType()));
    }

    // 属性信息和令牌状态，非必需属性
    Map<String, Object> attributes = toJsonObj(authorizationDO.getAttributes(), new TypeReference<Map<String, Object>>() {
    });
    // Attributes are restored only when the JSON parses to a non-empty map, and only then is the
    // state column applied. Because it runs after putAll, it overrides any "state" entry from the
    // JSON. With empty attributes, a set state column is ignored.
    if (!CollectionUtils.isEmpty(attributes)) {
      builder.attributes(t -> t.putAll(attributes));

      if (StringUtils.hasText(authorizationDO.getState())) {
        builder.attribute("state", authorizationDO.getState());
      }
    }

    // CODE信息
    if (authorizationDO.getAuthorizationCodeValue() != null) {
      // Each token section is keyed on its value column being non-null; a row with metadata but no
      // value restores no token of that kind.
      String authorizationCodeValue = authorizationDO.getAuthorizationCodeValue();
      Map<String, Object> authorizationCodeMetadata = toJsonObj(authorizationDO.getAuthorizationCodeMetadata(), new TypeReference<Map<String, Object>>() {
      });
      OAuth2AuthorizationCode authorizationCode = new OAuth2AuthorizationCode(
          authorizationCodeValue, toInstant(authorizationDO.getAuthorizationCodeIssuedAt()),
          toInstant(authorizationDO.getAuthorizationCodeExpiresAt()));
      // defaultIfNull keeps putAll from receiving null when the metadata JSON parses to nothing.
      builder.token(authorizationCode, metadata ->
          metadata.putAll(ObjectUtil.defaultIfNull(authorizationCodeMetadata, Collections.emptyMap())));
    }

    // AccessToken信息
    if (authorizationDO.getAccessTokenValue() != null) {
      String accessTokenValue = authorizationDO.getAccessTokenValue();
      Map<String, Object> accessTokenMetadata = toJsonObj(authorizationDO.getAccessTokenMetadata(), new TypeReference<Map<String, Object>>() {
      });
      OAuth2AccessToken.TokenType tokenType = null;
      // Only a stored type equal to "Bearer" ignoring case, e.g. "bearer" or "BEARER", maps to
      // BEARER; any other value, including null, leaves tokenType null.
      if (OAuth2AccessToken.TokenType.BEARER.getValue().equalsIgnoreCase(authorizationDO.getAccessTokenType())) {
        tokenType = OAuth2AccessToken.TokenType.BEARER;
      }
      // 暂不支持其他类型
      Set<String> scopes = toJsonObj(authorizationDO.getAccessTokenScopes(), new TypeReference<Set<String>>() {
      });
      OAuth2AccessToken accessToken = new OAuth2AccessToken(tokenType, accessTokenValue,
          toInstant(authorizationDO.getAccessTokenIssuedAt()), toInstant(authorizationDO.getAccessTokenExpiresAt()), scopes);

      builder.token(accessToken, metadata ->
          metadata.putAll(ObjectUtil.defaultIfNull(accessTokenMetadata, Collections.emptyMap())));
    }

    // ID TOKEN信息
    if (authorizationDO.getOidcIdTokenValue() != null) {
      String oidcIdTokenValue = authorizationDO.getOidcIdTokenValue();
      Map<String, Object> oidcTokenMetadata = toJsonObj(authorizationDO.getOidcIdTokenMetadata(), new TypeReference<Map<String, Object>>() {
      });
      // The ID token's claims come from the metadata entry under CLAIMS_METADATA_NAME, cast
      // unchecked to a map; no other column holds them. The full metadata map, claims included, is
      // also restored as token metadata below.
      Map<String, Object> tokenMetadata = oidcTokenMetadata == null ? null :
          (Map<String, Object>) oidcTokenMetadata.get(OAuth2Authorization.Token.CLAIMS_METADATA_NAME);
      OidcIdToken oidcToken = new OidcIdToken(oidcIdTokenValue, toInstant(authorizationDO.getOidcIdTokenIssuedAt()),
          toInstant(authorizationDO.getOidcIdTokenExpiresAt()), tokenMetadata);

      builder.token(oidcToken, t -> t.putAll(ObjectUtil.defaultIfNull(oidcTokenMetadata, Collections.emptyMap())));
    }

    // REFRESH TOKEN信息
    if (authorizationDO.getRefreshTokenValue() != null) {
      String refreshTokenValue = authorizationDO.getRefreshTokenValue();
      Map<String, Object> refreshTokenMetadata = toJsonObj(authorizationDO.getRefreshTokenMetadata(), new TypeReference<Map<String, Object>>() {
      });
      OAuth2RefreshToken refreshToken = new OAuth2RefreshToken(refreshTokenValue, toInstant(authorizationDO.getRefreshTokenIssuedAt()),
          toInstant(authorizationDO.getRefreshTokenExpiresAt()));

      builder.token(refreshToken, metadata ->
          metadata.putAll(ObjectUtil.defaultIfNull(refreshTokenMetadata, Collections.emptyMap())));
    }

    return builder.build();
  }

}
