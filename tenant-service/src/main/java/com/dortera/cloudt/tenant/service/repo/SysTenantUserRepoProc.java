package com.dortera.cloudt.tenant.service.repo;

import com.dortera.cloudt.tenant.model.entity.QSysTenantDO;
import com.dortera.cloudt.tenant.model.entity.QSysTenantUserDO;
import com.dortera.cloudt.tenant.model.entity.SysTenantDO;
import com.dortera.cloudt.tenant.model.entity.SysTenantUserDO;
import com.dortera.cloudt.tenant.model.vo.SysUserTenantVO;
import com.dortera.yst.core.common.BaseRepoProc;
import com.querydsl.core.types.Projections;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class SysTenantUserRepoProc extends BaseRepoProc<SysTenantUserDO> {

    private static final QSysTenantUserDO QDO = QSysTenantUserDO.sysTenantUserDO;
    private static final QSysTenantDO Q_TENANT = QSysTenantDO.sysTenantDO;

    public SysTenantUserRepoProc() {
        super(QDO);
    }

    /**
     * Removes only the binding. The tenant and the user rows stay.
     */
    public void unbindTenant(Long sysTenantId, Long sysUserId) {
        jpaQueryFactory.delete(QDO).where(QDO.sysTenantId.eq(sysTenantId), QDO.sysUserId.eq(sysUserId)).execute();
    }

    public List<SysUserTenantVO> queryUserTenant(Long sysUserId) {
        // The inner join drops bindings whose tenant row is missing. Deleted tenants are not
        // filtered out here.
        return jpaQueryFactory.select(Projections.bean(SysUserTenantVO.class, QDO.sysUserId, QDO.sysTenantId, QDO.bindTime,
                        Q_TENANT.tenantCode, Q_TENANT.tenantName, Q_TENANT.tenantDomain, Q_TENANT.customDomain))
                .from(QDO).innerJoin(Q_TENANT).on(Q_TENANT.id.eq(QDO.sysTenantId))
                .where(QDO.sysUserId.eq(sysUserId))
                .fetch();
    }

    /**
     * 用户所属的未删除租户
     */
    public List<SysTenantDO> queryUserTenantDetail(Long sysUserId) {
        // A null deleteFlag counts as not deleted.
        return jpaQueryFactory.select(Q_TENANT).from(QDO).innerJoin(Q_TENANT).on(Q_TENANT.id.eq(QDO.sysTenantId))
                .where(QDO.sysUserId.eq(sysUserId), Q_TENANT.deleteFlag.eq(0).or(Q_TENANT.deleteFlag.isNull()))
                .fetch();
    }

    public List<Long> getTenantIdOfUser(Long sysUserId) {
        // No join to the tenant table, so ids of deleted or missing tenants are returned too.
        return jpaQueryFactory.select(QDO.sysTenantId).from(QDO).where(QDO.sysUserId.eq(sysUserId)).fetch();
    }
}
