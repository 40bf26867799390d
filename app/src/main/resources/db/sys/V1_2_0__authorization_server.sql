-- 认证中心：OAuth2客户端、授权、授权同意（列与JPA实体一致）

create table oauth2_registered_client
(
    id                            varchar(100)  not null primary key comment '主键ID',
    client_id                     varchar(100)  not null comment '客户端ID',
    client_id_issued_at           timestamp     not null default current_timestamp comment '颁发时间',
    client_secret                 varchar(200)  not null comment '客户端密码',
    client_secret_expires_at      timestamp     null default null comment '密码过期时间',
    client_name                   varchar(200)  not null comment '客户端名称',
    client_authentication_methods varchar(1000) not null comment '客户端认证方式',
    authorization_grant_types     varchar(1000) not null comment '授权方式',
    redirect_uris                 varchar(1000) comment '认证通过后重定向uri',
    scopes                        varchar(1000) not null comment '权限范围',
    client_settings               varchar(2000) not null comment '客户端设置',
    token_settings                varchar(2000) not null comment 'token设置',
    unique key uk_oauth2_registered_client_client_id (client_id)
) comment 'OAuth2注册的客户端';

create table oauth2_authorization
(
    id                            varchar(100) not null primary key,
    registered_client_id          varchar(100) not null,
    principal_name                varchar(200) not null,
    authorization_grant_type      varchar(100) not null,
    attributes                    mediumtext,
    state                         varchar(500),
    authorization_code_value      text,
    authorization_code_issued_at  datetime,
    authorization_code_expires_at datetime,
    authorization_code_metadata   text,
    access_token_value            text,
    access_token_issued_at        datetime,
    access_token_expires_at       datetime,
    access_token_metadata         text,
    access_token_type             varchar(100),
    access_token_scopes           varchar(1000),
    oidc_id_token_value           text,
    oidc_id_token_issued_at       datetime,
    oidc_id_token_expires_at      datetime,
    oidc_id_token_metadata        text,
    refresh_token_value           text,
    refresh_token_issued_at       datetime,
    refresh_token_expires_at      datetime,
    refresh_token_metadata        text,
    key idx_oauth2_authorization_state (state)
) comment 'OAuth2授权';

create table oauth2_authorization_consent
(
    id                   varchar(100) not null primary key,
    registered_client_id varchar(100) not null,
    principal_name       varchar(200) not null,
    authorities          varchar(1000),
    unique key uk_oauth2_authorization_consent (registered_client_id, principal_name)
) comment 'OAuth2授权同意';

-- 业务客户端：client_business / client_business_secret，授权码（PKCE）、刷新令牌、客户端凭证
insert into oauth2_registered_client (id, client_id, client_secret, client_name, client_authentication_methods,
                                      authorization_grant_types, redirect_uris, scopes, client_settings, token_settings)
values ('1', 'client_business', '{bcrypt}$2a$10$GM1pf9UMil2LYE.e0aJEPO/52MXKYz7c4vByNoIRzhrIDIvn4T92u', '业务客户端',
        'client_secret_basic,client_secret_post', 'authorization_code,refresh_token,client_credentials',
        'http://127.0.0.1/authorized', 'all,openid',
        '{"@class":"java.util.Collections$UnmodifiableMap","settings.client.require-proof-key":true,"settings.client.require-authorization-consent":false}',
        '{"@class":"java.util.Collections$UnmodifiableMap","settings.token.reuse-refresh-tokens":true,"settings.token.id-token-signature-algorithm":["org.springframework.security.oauth2.jose.jws.SignatureAlgorithm","RS256"],"settings.token.access-token-time-to-live":["java.time.Duration",7200.000000000],"settings.token.access-token-format":{"@class":"org.springframework.security.oauth2.core.OAuth2TokenFormat","value":"self-contained"},"settings.token.refresh-token-time-to-live":["java.time.Duration",604800.000000000],"settings.token.authorization-code-time-to-live":["java.time.Duration",300.000000000]}');
