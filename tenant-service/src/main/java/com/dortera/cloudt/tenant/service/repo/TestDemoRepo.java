/*
 * Spring Data JPA repository for TestDemoDO rows keyed by Long, offering only inherited CRUD,
 * paging and Querydsl predicate lookups.
 */
package com.dortera.cloudt.tenant.service.repo;

import com.dortera.cloudt.tenant.model.entity.TestDemoDO;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QuerydslPredicateExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface TestDemoRepo extends JpaRepository<TestDemoDO, Long>, QuerydslPredicateExecutor<TestDemoDO> {

}
