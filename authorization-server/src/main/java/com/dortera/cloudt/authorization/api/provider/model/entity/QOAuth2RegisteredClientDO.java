package com.dortera.cloudt.authorization.api.provider.model.entity;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.StringPath;

/**
 * QOAuth2RegisteredClientDO is a Querydsl query type for OAuth2RegisteredClientDO
 */
public class QOAuth2RegisteredClientDO extends EntityPathBase<OAuth2RegisteredClientDO> {

    private static final long serialVersionUID = 1296587731L;

    public static final QOAuth2RegisteredClientDO oAuth2RegisteredClientDO = new QOAuth2RegisteredClientDO("oAuth2RegisteredClientDO");

    /**
     * Only id and clientId have paths. Filtering on any other column needs a path added here.
     */
    public final StringPath id = createString("id");

    public final StringPath clientId = createString("clientId");

    /**
     * The given variable becomes the query alias.
     */
    public QOAuth2RegisteredClientDO(String variable) {
        super(OAuth2RegisteredClientDO.class, PathMetadataFactory.forVariable(variable));
    }
}
