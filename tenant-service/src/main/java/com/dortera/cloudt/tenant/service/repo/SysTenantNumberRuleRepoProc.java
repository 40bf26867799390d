/*
 * Reads which global number rules one tenant has bound by left-joining every system number rule to
 * that tenant's binding rows. The tenant id sits in the join condition, not the where clause, so
 * unbound rules still come back, with null binding columns. The two id-list queries and the paged
 * query then filter on whether that binding side is null.
 */
package com.dortera.cloudt.tenant.service.repo;

import com.dortera.cloudt.tenant.model.entity.QSysTenantNumberRuleDO;
import com.dortera.cloudt.tenant.model.entity.SysTenantNumberRuleDO;
import com.dortera.cloudt.tenant.model.vo.SysTenantNumberRuleVO;
import com.dortera.cloudt.tenant.model.vo.params.SysTenantNumberRuleQueryParamVO;
import com.dortera.yst.common.base.PagingVO;
import com.dortera.yst.core.common.BaseRepoProc;
import com.dortera.yst.system.service.entity.QSysNumberRuleDO;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;
import com.querydsl.jpa.impl.JPAQuery;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

@Repository
public class SysTenantNumberRuleRepoProc extends BaseRepoProc<SysTenantNumberRuleDO> {

    /**
     * Query root for the tenant-to-rule binding table, the nullable side of every join here.
     */
    private static final QSysTenantNumberRuleDO QDO = QSysTenantNumberRuleDO.sysTenantNumberRuleDO;

    private static final QSysNumberRuleDO Q_SYS_NUMBER_RULE_DO = QSysNumberRuleDO.sysNumberRuleDO;

    public SysTenantNumberRuleRepoProc() {
        super(QDO);
    }

    /**
     * Returns the ids of rules with no binding row for the tenant. Example: rules 1, 2 and 3, with
     * tenant 7 bound only to rule 2, give [1, 3].
     */
    public List<Long> queryNotBoundNumberRuleId(Long sysTenantId) {
        return jpaQueryFactory.select(Q_SYS_NUMBER_RULE_DO.id)
                .from(Q_SYS_NUMBER_RULE_DO)
                .leftJoin(QDO)
                .on(QDO.sysTenantId.eq(sysTenantId),
                        QDO.sysNumberRuleId.eq(Q_SYS_NUMBER_RULE_DO.id))
                .where(QDO.isNull())
                .fetch();
    }

    /**
     * Keeps the matched rows instead, so the same data gives [2]. No distinct is applied, so a
     * rule bound twice to the tenant would be listed twice.
     */
    public List<Long> queryBoundNumberRuleId(Long sysTenantId) {
        return jpaQueryFactory.select(Q_SYS_NUMBER_RULE_DO.id)
                .from(Q_SYS_NUMBER_RULE_DO)
                .leftJoin(QDO)
                .on(QDO.sysTenantId.eq(sysTenantId),
                        QDO.sysNumberRuleId.eq(Q_SYS_NUMBER_RULE_DO.id))
                .where(QDO.isNotNull())
                .fetch();
    }

    public PagingVO<SysTenantNumberRuleVO> queryByPage(SysTenantNumberRuleQueryParamVO queryParamVO) {
        // A bound value of true keeps rows whose binding id is set, and false keeps rows where it
        // is null. A null bound adds neither condition, so every rule matches. The keyword matches
        // a substring of either the rule code or the rule name.
        final Predicate predicate = PredicateBuilder.builder()
                .andNotNull(Boolean.TRUE.equals(queryParamVO.getBound()), QDO.id)
                .andIsNull(Boolean.FALSE.equals(queryParamVO.getBound()), QDO.id)
                .andEq(StringUtils.hasText(queryParamVO.getRuleCode()), Q_SYS_NUMBER_RULE_DO.ruleCode, queryParamVO.getRuleCode())
                .andLike(StringUtils.hasText(queryParamVO.getRuleName()), Q_SYS_NUMBER_RULE_DO.ruleName, queryParamVO.getRuleName())
                .andEq(StringUtils.hasText(queryParamVO.getRuleClass()), Q_SYS_NUMBER_RULE_DO.ruleClass, queryParamVO.getRuleClass())
                .and(StringUtils.hasText(queryParamVO.getKeyword()),
                        () -> Q_SYS_NUMBER_RULE_DO.ruleCode.like("%" + queryParamVO.getKeyword() + "%")
                                .or(Q_SYS_NUMBER_RULE_DO.ruleName.like("%" + queryParamVO.getKeyword() + "%")))
                .build();

        final JPAQuery<SysTenantNumberRuleVO> jpaQuery = jpaQueryFactory
                .select(selectFields())
                .from(Q_SYS_NUMBER_RULE_DO)
                .leftJoin(QDO)
                .on(QDO.sysTenantId.eq(queryParamVO.getSysTenantId()),
                        QDO.sysNumberRuleId.eq(Q_SYS_NUMBER_RULE_DO.id))
                .where(predicate);

        return queryByPage(jpaQuery, queryParamVO.getPageRequest());
    }

    private QBean<SysTenantNumberRuleVO> selectFields() {
        // sysNumberRuleId is aliased because the VO's id property receives the binding id; that id
        // and bindTime are null for unbound rules.
        return Projections.bean(SysTenantNumberRuleVO.class,
                QDO.id,
                QDO.bindTime,
                Q_SYS_NUMBER_RULE_DO.id.as("sysNumberRuleId"),
                Q_SYS_NUMBER_RULE_DO.ruleCode,
                Q_SYS_NUMBER_RULE_DO.ruleName,
                Q_SYS_NUMBER_RULE_DO.ruleClass,
                Q_SYS_NUMBER_RULE_DO.sampleCode,
                Q_SYS_NUMBER_RULE_DO.createTime);
    }
}
