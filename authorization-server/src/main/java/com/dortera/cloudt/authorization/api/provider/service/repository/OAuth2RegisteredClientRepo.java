package com.dortera.cloudt.authorization.api.provider.service.repository;

import com.dortera.cloudt.authorization.api.provider.model.entity.OAuth2RegisteredClientDO;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QuerydslPredicateExecutor;
import org.springframework.stereotype.Repository;

/**
 * 客户端 Repository
 *
 */
@Repository
public interface OAuth2RegisteredClientRepo extends JpaRepository<OAuth2RegisteredClientDO, String>, QuerydslPredicateExecutor<OAuth2RegisteredClientDO> {
}
