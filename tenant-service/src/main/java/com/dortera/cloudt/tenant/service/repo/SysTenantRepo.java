/*
 * CRUD, paging and Querydsl predicate access to SysTenantDO rows keyed by Long; the custom tenant
 * queries are in SysTenantRepoProc.
 */
package com.dortera.cloudt.tenant.service.repo;

import com.dortera.cloudt.tenant.model.entity.SysTenantDO;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QuerydslPredicateExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface SysTenantRepo extends JpaRepository<SysTenantDO, Long>, QuerydslPredicateExecutor<SysTenantDO> {

}
