/*
 * Plain CRUD and Querydsl predicate access to SysTenantNumberRuleDO rows keyed by Long; the join
 * queries against system number rules are in SysTenantNumberRuleRepoProc.
 */
package com.dortera.cloudt.tenant.service.repo;

import com.dortera.cloudt.tenant.model.entity.SysTenantNumberRuleDO;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QuerydslPredicateExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface SysTenantNumberRuleRepo extends JpaRepository<SysTenantNumberRuleDO, Long>, QuerydslPredicateExecutor<SysTenantNumberRuleDO> {

}
