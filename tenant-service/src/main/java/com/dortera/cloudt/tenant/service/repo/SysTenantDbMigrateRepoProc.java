package com.dortera.cloudt.tenant.service.repo;

import com.dortera.cloudt.tenant.model.entity.QSysTenantDbMigrateDO;
import com.dortera.cloudt.tenant.model.entity.SysTenantDbMigrateDO;
import com.dortera.yst.core.common.BaseRepoProc;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Reads and updates the per-app schema migrate records of tenants.
 */
@Repository
public class SysTenantDbMigrateRepoProc extends BaseRepoProc<SysTenantDbMigrateDO> {

    private static final QSysTenantDbMigrateDO QDO = QSysTenantDbMigrateDO.sysTenantDbMigrateDO;

    public SysTenantDbMigrateRepoProc() {
        super(QDO);
    }

    /**
     * Latest record, by highest id, for this tenant and app. Null when none exists.
     */
    public SysTenantDbMigrateDO getByTenantAndAppCode(Long sysTenantId, String appCode) {
        return jpaQueryFactory.selectFrom(QDO)
                .where(QDO.sysTenantId.eq(sysTenantId), QDO.appCode.eq(appCode))
                .orderBy(QDO.id.desc())
                .fetchFirst();
    }

    /**
     * The finish time is reset to now on every update, including after a schema drop.
     */
    public void updateResult(Long id, boolean success, String failReason) {
        jpaQueryFactory.update(QDO)
                .set(QDO.migrateSuccess, success)
                .set(QDO.failReason, failReason)
                .set(QDO.migrateFinishTime, LocalDateTime.now())
                .where(QDO.id.eq(id))
                .execute();
    }

    public List<SysTenantDbMigrateDO> queryByTenantId(Long sysTenantId) {
        return jpaQueryFactory.selectFrom(QDO).where(QDO.sysTenantId.eq(sysTenantId)).orderBy(QDO.id.asc()).fetch();
    }

    /**
     * 租户未成功迁移的记录数
     */
    public long countFailNum(Long sysTenantId) {
        // Records whose migrateSuccess is still null count as not successful, the same as false.
        return jpaQueryFactory.select(QDO.id.count()).from(QDO)
                .where(QDO.sysTenantId.eq(sysTenantId), QDO.migrateSuccess.isNull().or(QDO.migrateSuccess.isFalse()))
                .fetchOne();
    }
}
