package com.dortera.cloudt.authorization.api.provider.service.repository;

import com.dortera.cloudt.authorization.api.provider.model.entity.OAuth2AuthorizationConsentDO;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QuerydslPredicateExecutor;
import org.springframework.stereotype.Repository;

/**
 * OAuth2授权同意信息
 *
 */
@Repository
public interface OAuth2AuthorizationConsentRepo extends JpaRepository<OAuth2AuthorizationConsentDO, String>, QuerydslPredicateExecutor<OAuth2AuthorizationConsentDO> {
}
