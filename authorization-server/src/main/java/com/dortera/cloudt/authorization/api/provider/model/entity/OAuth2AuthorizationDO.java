package com.dortera.cloudt.authorization.api.provider.model.entity;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * OAuth2授权信息
 */
@Data
@Entity
@Table(name = "oauth2_authorization")
public class OAuth2AuthorizationDO implements Serializable {
    private static final long serialVersionUID = -4633489413373405637L;
    @Id
    private String id;
    private String registeredClientId;
    private String principalName;
    private String authorizationGrantType;
    /**
     * Attributes and each metadata column are stored as plain strings, serialized by whatever code
     * writes the row.
     */
    private String attributes;
    private String state;
    private String authorizationCodeValue;
    /**
     * Each token kind has its own value, issued-at, expires-at and metadata columns: authorization
     * code, access token, OIDC id token and refresh token. The times are LocalDateTime values and
     * carry no zone.
     */
    private LocalDateTime authorizationCodeIssuedAt;
    private LocalDateTime authorizationCodeExpiresAt;
    private String authorizationCodeMetadata;
    private String accessTokenValue;
    private LocalDateTime accessTokenIssuedAt;
    private LocalDateTime accessTokenExpiresAt;
    private String accessTokenMetadata;
    private String accessTokenType;
    private String accessTokenScopes;
    private String oidcIdTokenValue;
    private LocalDateTime oidcIdTokenIssuedAt;
    private LocalDateTime oidcIdTokenExpiresAt;
    private String oidcIdTokenMetadata;
    private String refreshTokenValue;
    private LocalDateTime refreshTokenIssuedAt;
    private LocalDateTime refreshTokenExpiresAt;
    private String refreshTokenMetadata;
}
