package com.dortera.cloudt.authorization.api.provider.service.repository;

import com.dortera.cloudt.authorization.api.provider.model.entity.OAuth2AuthorizationConsentDO;
import com.dortera.cloudt.authorization.api.provider.model.entity.QOAuth2AuthorizationConsentDO;
import com.querydsl.core.types.Predicate;
import com.querydsl.jpa.impl.JPAQueryFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Every query here is keyed by the pair of client id and principal name, and both must match.
 */
@Repository
public class OAuth2AuthorizationConsentRepoProc {
    private static final QOAuth2AuthorizationConsentDO QDO = QOAuth2AuthorizationConsentDO.oAuth2AuthorizationConsentDO;

    @Autowired
    private JPAQueryFactory jpaQueryFactory;

    /**
     * Returns the number of deleted rows, 0 when no consent exists.
     */
    public long delete(String registeredClientId, String principalName) {
        return jpaQueryFactory.delete(QDO).where(predicate(registeredClientId, principalName)).execute();
    }

    public OAuth2AuthorizationConsentDO get(String registeredClientId, String principalName) {
        // fetchFirst returns null when nothing matches. With no ordering, which duplicate row is
        // returned is unspecified.
        return jpaQueryFactory.selectFrom(QDO).where(predicate(registeredClientId, principalName)).fetchFirst();
    }

    public String getId(String registeredClientId, String principalName) {
        return jpaQueryFactory.select(QDO.id).from(QDO).where(predicate(registeredClientId, principalName)).fetchFirst();
    }

    /**
     * Neither argument may be null, because Querydsl's eq rejects a null value.
     */
    private Predicate predicate(String registeredClientId, String principalName) {
        return QDO.registeredClientId.eq(registeredClientId).and(QDO.principalName.eq(principalName));
    }
}
