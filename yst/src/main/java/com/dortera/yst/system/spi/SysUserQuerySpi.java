/*
 * Extension point for user queries. Each query comes as a pair of methods, one returning a
 * replacement JPAQuery and one returning an extra Predicate, and per the Javadoc a null return
 * leaves that part unchanged.
 */
package com.dortera.yst.system.spi;

import com.dortera.yst.system.entity.SysUserDO;
import com.dortera.yst.system.service.vo.SysUserPagingVO;
import com.dortera.yst.system.service.vo.component.SysUserComponentPagingVO;
import com.querydsl.core.types.Predicate;
import com.querydsl.jpa.impl.JPAQuery;

/**
 * 用户查询的扩展：返回替换的查询及追加的条件，null表示不扩展（META-INF/services注册）
 */
public interface SysUserQuerySpi {

    /** 服务名称 */
    String getServiceName();

    /**
     * The three JPAQuery methods each match a Predicate method below by prefix, one pair per
     * query.
     */
    JPAQuery<SysUserDO> selectSysUserForJpaQuery();

    Predicate selectSysUserForPredicate();

    JPAQuery<SysUserPagingVO> findPagingForJpaQuery();

    Predicate findPagingForPredicate();

    JPAQuery<SysUserComponentPagingVO> findSysUserComPagingByParamForJpaQuery();

    Predicate findSysUserComPagingByParamForPredicate();
}
