package com.dortera.cloudt.authorization.api.provider.service.repository;

import com.dortera.cloudt.authorization.api.provider.model.entity.OAuth2RegisteredClientDO;
import com.dortera.cloudt.authorization.api.provider.model.entity.QOAuth2RegisteredClientDO;
import com.querydsl.jpa.impl.JPAQueryFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

@Repository
public class OAuth2RegisteredClientRepoProc {
    private static final QOAuth2RegisteredClientDO QDO = QOAuth2RegisteredClientDO.oAuth2RegisteredClientDO;

    @Autowired
    private JPAQueryFactory jpaQueryFactory;

    /**
     * clientId是否已被其他客户端使用
     *
     * @param clientId clientId
     * @param id       排除的客户端ID，可为空
     */
    public boolean existsClientId(String clientId, String id) {
        // Querydsl ignores a null where-argument. A blank id therefore checks every client, and a
        // non-blank id excludes that client's own row, so an update can keep its clientId.
        return jpaQueryFactory.selectOne().from(QDO)
                .where(QDO.clientId.eq(clientId), StringUtils.hasText(id) ? QDO.id.ne(id) : null)
                .fetchFirst() != null;
    }

    /**
     * Returns null when no client has this clientId.
     */
    public OAuth2RegisteredClientDO getByClientId(String clientId) {
        return jpaQueryFactory.selectFrom(QDO).where(QDO.clientId.eq(clientId)).fetchFirst();
    }
}
