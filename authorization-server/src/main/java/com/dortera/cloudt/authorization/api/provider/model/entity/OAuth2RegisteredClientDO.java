/*
 * JPA entity for one row of the oauth2_registered_client table, holding a registered OAuth2
 * client's identity, secret, timestamps and settings. Lombok generates the accessors, equals,
 * hashCode and toString. Multi-valued data such as authentication methods, grant types, redirect
 * URIs and scopes, and the client and token settings, are each kept as a single string column
 * rather than as related tables.
 */
package com.dortera.cloudt.authorization.api.provider.model.entity;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Data;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Table;

/**
 * With chain = true the generated setters return this, so a row can be built as new
 * OAuth2RegisteredClientDO().setId(a).setClientId(b).
 */
@Data
@Accessors(chain = true)
@Entity
@Table(appliesTo = "oauth2_registered_client", comment = "OAuth2注册的客户端")
@javax.persistence.Table(name = "oauth2_registered_client")
public class OAuth2RegisteredClientDO implements Serializable {
    private static final long serialVersionUID = 1641990646300458088L;
    /**
     * The primary key is set by the caller and is not changed by updates; it is distinct from
     * clientId.
     */
    @Id
    @Column(name = "id", updatable = false, nullable = false, columnDefinition = "varchar(100) comment '主键ID'")
    private String                    id;
    @Column(name = "client_id", nullable = false, columnDefinition = "varchar(100) comment '客户端ID' ")
    private String                    clientId;
    /**
     * The columnDefinition default applies only when the schema is generated from this mapping.
     */
    @Column(name = "client_id_issued_at", nullable = false, columnDefinition = "timestamp default current_timestamp comment '颁发时间' ")
    private LocalDateTime clientIdIssuedAt;
    @Column(name = "client_secret", nullable = false, columnDefinition = "varchar(200) comment '客户端密码' ")
    private String                    clientSecret;
    /**
     * This is the only timestamp column that may be null.
     */
    @Column(name = "client_secret_expires_at", columnDefinition = "timestamp null default null comment '密码过期时间' ")
    private LocalDateTime clientSecretExpiresAt;
    @Column(name = "client_name", nullable = false, columnDefinition = "varchar(200) comment '客户端名称' ")
    private String                    clientName;
    /**
     * Each of these columns holds all values in one string, so the combined text must fit the
     * declared length, such as 1000 characters here.
     */
    @Column(name = "client_authentication_methods", nullable = false, columnDefinition = "varchar(1000) comment '客户端认证方式' ")
    private String                    clientAuthenticationMethods;
    @Column(name = "authorization_grant_types", nullable = false, columnDefinition = "varchar(1000) comment '授权方式' ")
    private String                    authorizationGrantTypes;
    @Column(name = "redirect_uris", columnDefinition = "varchar(1000) comment '认证通过后重定向uri' ")
    private String                    redirectUris;
    @Column(name = "scopes", nullable = false, columnDefinition = "varchar(1000) comment '权限范围' ")
    private String                    scopes;
    /**
     * Both settings columns allow up to 2000 characters.
     */
    @Column(name = "client_settings", nullable = false, columnDefinition = "varchar(2000) comment '客户端设置' ")
    private String                    clientSettings;
    @Column(name = "token_settings", nullable = false, columnDefinition = "varchar(2000) comment 'token设置' ")
    private String                    tokenSettings;
}
