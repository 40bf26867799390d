/*
 * Supplies the tenant-scoped parts of three user queries. For each query there is a base JPAQuery
 * that left-joins users to tenant-user link rows, and a Predicate that restricts those links to
 * the current user's tenant. Both parts return null when multi-tenancy is off, or when the current
 * user is absent, a system administrator or an operation user, so null means no tenant
 * restriction. The predicate refers to the same tenant-user path that the base queries join. A
 * user who is filtered but has no tenant makes the predicate methods throw.
 */
package com.dortera.cloudt.tenant.provider;

import com.dortera.cloudt.tenant.model.entity.QSysTenantUserDO;
import com.dortera.yst.common.exception.BusinessException;
import com.dortera.yst.core.provider.tenant.TenantClientProvider;
import com.dortera.cloudt.authorization.core.SecurityContextUtil;
import com.dortera.yst.security.entity.GeneralUserDetails;
import com.dortera.yst.system.dto.SysTenantDTO;
import com.dortera.yst.system.entity.QSysUserDO;
import com.dortera.yst.system.entity.SysUserDO;
import com.dortera.yst.system.service.vo.SysUserPagingVO;
import com.dortera.yst.system.service.vo.component.SysUserComponentPagingVO;
import com.dortera.yst.system.spi.SysUserQuerySpi;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.Projections;
import com.querydsl.jpa.impl.JPAQuery;
import com.querydsl.jpa.impl.JPAQueryFactory;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>Title: SysUserQueryProvider</p>
 * <p>Description: 用户查询处理</p>
 */
public class SysUserQueryProvider implements SysUserQuerySpi {

    /**
     * The static query roots are shared by every query and predicate. The predicate paths
     * therefore use the same alias as the joins.
     */
    private static final QSysUserDO Q_SYS_USER_DO = QSysUserDO.sysUserDO;
    private static final QSysTenantUserDO Q_SYS_TENANT_USER_DO = QSysTenantUserDO.sysTenantUserDO;

    @Autowired
    private JPAQueryFactory jpaQueryFactory;
    @Autowired
    private TenantClientProvider tenantClientProvider;

    @Override
    public String getServiceName() {
        return "租户服务";
    }

    @Override
    public JPAQuery<SysUserDO> selectSysUserForJpaQuery() {
        // With tenancy off, this returns no replacement query.
        if (!tenantClientProvider.enabledTenant()) {
            return null;
        }
        //运营端用户或管理员不需要追加租户条件
        GeneralUserDetails user = SecurityContextUtil.currentUser();
        // needFilter returns false for a missing user, a system administrator or an operation
        // user, so none of them get a tenant-joined query.
        if (!needFilter(user)) {
            return null;
        }
        // The left join keeps users that have no tenant-user row. The tenant restriction itself
        // comes from selectSysUserForPredicate. Until that filter is applied, a user linked to
        // several tenants appears once per link.
        return jpaQueryFactory.select(Q_SYS_USER_DO)
                .from(Q_SYS_USER_DO)
                .leftJoin(Q_SYS_TENANT_USER_DO)
                .on(Q_SYS_USER_DO.id.eq(Q_SYS_TENANT_USER_DO.sysUserId));
    }

    @Override
    public Predicate selectSysUserForPredicate() {
        if (!tenantClientProvider.enabledTenant()) {
            return null;
        }
        // Returns null or the tenant condition, with the same user checks as the query method.
        return filterByTenant();
    }

    @Override
    public JPAQuery<SysUserPagingVO> findPagingForJpaQuery() {
        if (!tenantClientProvider.enabledTenant()) {
            return null;
        }
        //运营端用户或管理员不需要追加租户条件
        GeneralUserDetails user = SecurityContextUtil.currentUser();
        if (!needFilter(user)) {
            return null;
        }
        // Projections.bean fills SysUserPagingVO through its setters, matching each selected user
        // column to a property of the same name.
        return jpaQueryFactory.select(Projections.bean(SysUserPagingVO.class,
                        Q_SYS_USER_DO.id,
                        Q_SYS_USER_DO.username,
                        Q_SYS_USER_DO.lastName,
                        Q_SYS_USER_DO.firstName,
                        Q_SYS_USER_DO.mobile,
                        Q_SYS_USER_DO.email,
                        Q_SYS_USER_DO.enabled,
                        Q_SYS_USER_DO.ouId,
                        Q_SYS_USER_DO.ouCode,
                        Q_SYS_USER_DO.ouName,
                        Q_SYS_USER_DO.buId))
                .from(Q_SYS_USER_DO)
                .leftJoin(Q_SYS_TENANT_USER_DO).on(Q_SYS_USER_DO.id.eq(Q_SYS_TENANT_USER_DO.sysUserId));
    }

    @Override
    public Predicate findPagingForPredicate() {
        if (!tenantClientProvider.enabledTenant()) {
            return null;
        }
        // This is the predicate partner of findPagingForJpaQuery.
        return filterByTenant();
    }

    @Override
    public JPAQuery<SysUserComponentPagingVO> findSysUserComPagingByParamForJpaQuery() {
        if (!tenantClientProvider.enabledTenant()) {
            return null;
        }
        //运营端用户或管理员不需要追加租户条件
        GeneralUserDetails user = SecurityContextUtil.currentUser();
        if (!needFilter(user)) {
            return null;
        }
        // Same join as the paging query, with a narrower projection of identity and contact
        // columns only.
        return jpaQueryFactory.select(
                        Projections.bean(SysUserComponentPagingVO.class,
                                Q_SYS_USER_DO.id,
                                Q_SYS_USER_DO.username,
                                Q_SYS_USER_DO.lastName,
                                Q_SYS_USER_DO.firstName,
                                Q_SYS_USER_DO.mobile,
                                Q_SYS_USER_DO.email))
                .from(Q_SYS_USER_DO)
                .leftJoin(Q_SYS_TENANT_USER_DO).on(Q_SYS_USER_DO.id.eq(Q_SYS_TENANT_USER_DO.sysUserId));
    }

    @Override
    public Predicate findSysUserComPagingByParamForPredicate() {
        if (!tenantClientProvider.enabledTenant()) {
            return null;
        }
        // This is the predicate partner of findSysUserComPagingByParamForJpaQuery.
        return filterByTenant();
    }

    /**
     * A null user is not filtered. A user who is neither a system administrator nor an operation
     * user is filtered. For example, a tenant administrator without either flag returns true.
     */
    private boolean needFilter(GeneralUserDetails user) {
        if (user == null) {return false;}
        return !(user.isSystemAdmin() || user.isOperation());
    }

    /**
     * 根据租户过滤查询条件
     */
    private Predicate filterByTenant() {
        // This reads the current user again, so the same exemption rules apply as in the query
        // methods.
        GeneralUserDetails user = SecurityContextUtil.currentUser();
        if (!needFilter(user)) {
            return null;
        }
        SysTenantDTO tenant = user.getTenant();
        // A regular user without a tenant cannot be scoped. The query is stopped with a business
        // error instead of returning every user.
        if (tenant == null) {
            throw new BusinessException("当前用户暂未绑定租户");
        }
        // Keeps links to the user's tenant, excluding the user whose id is the tenant's sysUserId.
        // For example, tenant id 5 with sysUserId 9 matches every link to tenant 5 except the one
        // for user 9.
        return Q_SYS_TENANT_USER_DO.sysTenantId.eq(tenant.getId())
                .and(Q_SYS_TENANT_USER_DO.sysUserId.ne(tenant.getSysUserId()));
    }
}
