/*
 * QueryDSL helper for numbering-rule detail rows. It works on whole sets of rules at a time,
 * matching rows by ruleId.
 */
package com.dortera.yst.system.service.repo;

import com.dortera.yst.system.service.entity.QSysNumberRuleDtlDO;
import com.dortera.yst.system.service.entity.SysNumberRuleDtlDO;
import com.querydsl.jpa.impl.JPAQueryFactory;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * 发号器规则明细查询
 */
@Repository
public class SysNumberRuleDtlRepoProc {

    private static final QSysNumberRuleDtlDO QDO = QSysNumberRuleDtlDO.sysNumberRuleDtlDO;

    private final JPAQueryFactory jpaQueryFactory;

    public SysNumberRuleDtlRepoProc(JPAQueryFactory jpaQueryFactory) {
        this.jpaQueryFactory = jpaQueryFactory;
    }

    /** 规则的明细 */
    public List<SysNumberRuleDtlDO> get(List<Long> ruleIds) {
        // Sorted by id ascending, so the detail rows come back in the same order on every call.
        return jpaQueryFactory.selectFrom(QDO).where(QDO.ruleId.in(ruleIds)).orderBy(QDO.id.asc()).fetch();
    }

    public long deleteByRuleId(List<Long> ruleIds) {
        // Runs as one bulk JPQL delete without loading the entities, and returns the number of
        // rows removed. Being a JPA bulk update, it needs an active transaction.
        return jpaQueryFactory.delete(QDO).where(QDO.ruleId.in(ruleIds)).execute();
    }
}
