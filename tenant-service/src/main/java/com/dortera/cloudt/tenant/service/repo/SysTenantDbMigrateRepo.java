/*
 * Spring Data JPA repository for SysTenantDbMigrateDO rows keyed by Long; it declares nothing, so
 * it offers only inherited CRUD, paging and Querydsl predicate lookups.
 */
package com.dortera.cloudt.tenant.service.repo;

import com.dortera.cloudt.tenant.model.entity.SysTenantDbMigrateDO;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QuerydslPredicateExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface SysTenantDbMigrateRepo extends JpaRepository<SysTenantDbMigrateDO, Long>, QuerydslPredicateExecutor<SysTenantDbMigrateDO> {

}
