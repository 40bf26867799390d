/*
 * QueryDSL helper for next-number rows, built on an injected JPAQueryFactory. Both methods match
 * rows whose code is in the given collection.
 */
package com.dortera.yst.system.service.repo;

import com.dortera.yst.system.service.entity.QSysNextNumberDO;
import com.dortera.yst.system.service.entity.SysNextNumberDO;
import com.querydsl.jpa.impl.JPAQueryFactory;

import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * 下一编号查询
 */
@Repository
public class SysNextNumberRepoProc {

    private static final QSysNextNumberDO QDO = QSysNextNumberDO.sysNextNumberDO;

    private final JPAQueryFactory jpaQueryFactory;

    public SysNextNumberRepoProc(JPAQueryFactory jpaQueryFactory) {
        this.jpaQueryFactory = jpaQueryFactory;
    }

    public List<SysNextNumberDO> getByCodes(Collection<String> codes) {
        // Loads full entities with a single IN query. The order of the result is not set.
        return jpaQueryFactory.selectFrom(QDO).where(QDO.code.in(codes)).fetch();
    }

    /** 已存在的编码 */
    public List<String> filterCode(Collection<String> codes) {
        // Selects only the code column, so the result holds just those input codes that already
        // have a row. A caller can subtract it from its input to find the codes that are new.
        return jpaQueryFactory.select(QDO.code).from(QDO).where(QDO.code.in(codes)).fetch();
    }
}
