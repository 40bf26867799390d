package com.dortera.cloudt.authorization.api.provider.model.entity;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.StringPath;

import java.time.LocalDateTime;

/**
 * QOAuth2AuthorizationDO is a Querydsl query type for OAuth2AuthorizationDO
 */
public class QOAuth2AuthorizationDO extends EntityPathBase<OAuth2AuthorizationDO> {

    private static final long serialVersionUID = -1548336613L;

    /**
     * This is the shared default query root. Its variable name is used as the alias in generated
     * queries.
     */
    public static final QOAuth2AuthorizationDO oAuth2AuthorizationDO = new QOAuth2AuthorizationDO("oAuth2AuthorizationDO");

    /**
     * Only the id, the state, the token values and their expiry times have paths. Querying on any
     * other entity field needs a path added here.
     */
    public final StringPath id = createString("id");

    public final StringPath state = createString("state");

    public final StringPath authorizationCodeValue = createString("authorizationCodeValue");

    /**
     * Expiry paths are typed LocalDateTime to match the entity fields they refer to.
     */
    public final DateTimePath<LocalDateTime> authorizationCodeExpiresAt = createDateTime("authorizationCodeExpiresAt", LocalDateTime.class);

    public final StringPath accessTokenValue = createString("accessTokenValue");

    public final DateTimePath<LocalDateTime> accessTokenExpiresAt = createDateTime("accessTokenExpiresAt", LocalDateTime.class);

    public final StringPath oidcIdTokenValue = createString("oidcIdTokenValue");

    public final DateTimePath<LocalDateTime> oidcIdTokenExpiresAt = createDateTime("oidcIdTokenExpiresAt", LocalDateTime.class);

    public final StringPath refreshTokenValue = createString("refreshTokenValue");

    public final DateTimePath<LocalDateTime> refreshTokenExpiresAt = createDateTime("refreshTokenExpiresAt", LocalDateTime.class);

    /**
     * The given variable becomes the query alias. Use a distinct name when this entity appears
     * twice in one query.
     */
    public QOAuth2AuthorizationDO(String variable) {
        super(OAuth2AuthorizationDO.class, PathMetadataFactory.forVariable(variable));
    }
}
