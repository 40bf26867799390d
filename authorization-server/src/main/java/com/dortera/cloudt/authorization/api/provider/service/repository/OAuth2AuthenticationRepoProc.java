/*
 * Deletes and looks up stored OAuth2 authorization rows through Querydsl, with every method
 * building its query from the shared QDO path and the injected JPAQueryFactory. The delete methods
 * run bulk deletes and return the affected row count. The expiry deletes each remove rows whose
 * expiry column is before a caller-given cutoff. getByToken picks the column to match from the
 * token type and returns at most one row.
 */
package com.dortera.cloudt.authorization.api.provider.service.repository;

import com.dortera.cloudt.authorization.api.provider.model.entity.OAuth2AuthorizationDO;
import com.dortera.cloudt.authorization.api.provider.model.entity.QOAuth2AuthorizationDO;
import com.querydsl.core.types.Predicate;
import com.querydsl.jpa.impl.JPAQueryFactory;

import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.oauth2.core.OAuth2TokenType;
import org.springframework.stereotype.Repository;

@Repository
public class OAuth2AuthenticationRepoProc {
    private static final QOAuth2AuthorizationDO QDO = QOAuth2AuthorizationDO.oAuth2AuthorizationDO;

    @Autowired
    private JPAQueryFactory jpaQueryFactory;

    /**
     * 根据ID删除OAuth2认证信息
     * @param id  ID
     * @return 删除的数量
     */
    public long delete(String id){
        // Returns 0 when no row has this id.
        return jpaQueryFactory.delete(QDO)
                .where(
                        QDO.id.eq(id)
                )
                .execute();
    }

    /**
     * 删除 AccessToken 过期的数据
     *
     * @param expiredTime 过期时间
     */
    public long deleteByAccessTokenExpiresAt(LocalDateTime expiredTime) {
        // Rows that still hold a refresh token are kept even when the access token has expired,
        // for example access expiry 10:00 and cutoff 11:00 with a refresh value present, and are
        // left for deleteByRefreshTokenExpiresAt.
        return jpaQueryFactory.delete(QDO)
                .where(
                        QDO.accessTokenExpiresAt.before(expiredTime), QDO.refreshTokenValue.isNull()
                )
                .execute();
    }

    /**
     * 删除 RefreshToken 过期的数据
     *
     * @param expiredTime 过期时间
     */
    public long deleteByRefreshTokenExpiresAt(LocalDateTime expiredTime) {
        // Rows with a null refresh expiry never match before(), so they are not deleted here.
        return jpaQueryFactory.delete(QDO)
                .where(
                        QDO.refreshTokenExpiresAt.before(expiredTime)
                )
                .execute();
    }

    /**
     * 删除 AuthorizationCode 过期的数据
     *
     * @param expiredTime 过期时间
     */
    public long deleteByAuthorizationCodeExpiresAt(LocalDateTime expiredTime) {
        // Only codes never exchanged for an access token are removed here.
        return jpaQueryFactory.delete(QDO)
                .where(
                        QDO.authorizationCodeExpiresAt.before(expiredTime), QDO.accessTokenValue.isNull()
                )
                .execute();
    }

    /**
     * 删除 OidcIdToken 过期的数据
     *
     * @param expiredTime 过期时间
     */
    public long deleteByOidcIdTokenExpiresAt(LocalDateTime expiredTime) {
        return jpaQueryFactory.delete(QDO)
                .where(
                        QDO.oidcIdTokenExpiresAt.before(expiredTime)
                )
                .execute();
    }


    /**
     *  根据令牌或者令牌类型 获取对应的对象
     *
     * @param token     令牌
     * @param tokenType 令牌类型 如果为null的话代表授权码，请求凭证，刷新令牌，OIDC令牌的组合
     * @return 令牌对应的OAuth2授权信息
     */
    public OAuth2AuthorizationDO getByToken(String token, OAuth2TokenType tokenType) {
        Predicate f = null;
        // A null type searches four columns at once; the state column is not among them.
        if(tokenType == null){
            f = QDO.authorizationCodeValue.eq(token)
                    .or(QDO.accessTokenValue.eq(token)
                            .or(QDO.refreshTokenValue.eq(token))
                            .or(QDO.oidcIdTokenValue.eq(token)));
        } else if ("state".equals(tokenType.getValue())){
            // State and code are matched by the type's raw string value rather than by an
            // OAuth2TokenType constant.
            f = QDO.state.eq(token);
        } else if ("code".equals(tokenType.getValue())){
            f = QDO.authorizationCodeValue.eq(token);
        } else if (OAuth2TokenType.ACCESS_TOKEN.equals(tokenType)) {
            f = QDO.accessTokenValue.eq(token);
        } else if (OAuth2TokenType.REFRESH_TOKEN.equals(tokenType)){
            f = QDO.refreshTokenValue.eq(token);
        }
        // 不支持的令牌类型不做无条件查询
        if (f == null) {
            // Other types, such as an id token type, return null instead of running a query
            // without a condition, which would match every row.
            return null;
        }
        // limit(1) keeps fetchOne from failing when several rows match, for instance when a null
        // type matches different columns in different rows; it returns null when nothing matches.
        return jpaQueryFactory.select(QDO).from(QDO).where(f).limit(1).fetchOne();
    }
}
