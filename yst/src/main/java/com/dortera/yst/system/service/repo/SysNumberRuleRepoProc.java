/*
 * QueryDSL helper for numbering rules. It works on lists of ids or rule codes and converts between
 * them, and it runs bulk deletes.
 */
package com.dortera.yst.system.service.repo;

import com.dortera.yst.system.service.entity.QSysNumberRuleDO;
import com.dortera.yst.system.service.entity.SysNumberRuleDO;
import com.querydsl.jpa.impl.JPAQueryFactory;

import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * 发号器规则查询
 */
@Repository
public class SysNumberRuleRepoProc {

    private static final QSysNumberRuleDO QDO = QSysNumberRuleDO.sysNumberRuleDO;

    private final JPAQueryFactory jpaQueryFactory;

    public SysNumberRuleRepoProc(JPAQueryFactory jpaQueryFactory) {
        this.jpaQueryFactory = jpaQueryFactory;
    }

    public List<SysNumberRuleDO> get(List<Long> ids) {
        return jpaQueryFactory.selectFrom(QDO).where(QDO.id.in(ids)).fetch();
    }

    /** 已存在的规则编码 */
    public List<String> filterCode(Collection<String> codes) {
        // Returns only the input codes that already belong to a rule, so callers can detect
        // duplicates before inserting.
        return jpaQueryFactory.select(QDO.ruleCode).from(QDO).where(QDO.ruleCode.in(codes)).fetch();
    }

    public List<String> getCodes(List<Long> ids) {
        // Maps rule ids to their rule codes. The order of the result is not tied to the input
        // order.
        return jpaQueryFactory.select(QDO.ruleCode).from(QDO).where(QDO.id.in(ids)).fetch();
    }

    public List<Long> getIdsByCode(List<String> codes) {
        // The reverse of getCodes, resolving rule codes to ids. A code with no rule adds nothing
        // to the result.
        return jpaQueryFactory.select(QDO.id).from(QDO).where(QDO.ruleCode.in(codes)).fetch();
    }

    public long delete(List<Long> ids) {
        // Bulk delete that removes only the rule rows and returns the count. Detail rows go
        // through SysNumberRuleDtlRepoProc.deleteByRuleId instead.
        return jpaQueryFactory.delete(QDO).where(QDO.id.in(ids)).execute();
    }
}
