package com.dortera.cloudt.authorization.api.provider.service.repository;

import com.dortera.cloudt.authorization.api.provider.model.entity.OAuth2AuthorizationDO;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QuerydslPredicateExecutor;
import org.springframework.stereotype.Repository;

/**
 * OAuth2认证信息
 *
 */
@Repository
public interface OAuth2AuthenticationRepo extends JpaRepository<OAuth2AuthorizationDO, String>, QuerydslPredicateExecutor<OAuth2AuthorizationDO> {
}
