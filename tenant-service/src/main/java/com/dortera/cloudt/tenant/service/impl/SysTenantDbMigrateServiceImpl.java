/*
 * Keeps migration records keyed by tenant and application code, and derives the tenant's
 * database-initialized flag from them. addInit opens or reuses a pending record.
 * updateMigrateResultForTenant writes failed records for configured clients that did not report.
 * retry reruns one record through SysTenantManager and sets the flag once no failed records
 * remain. createTenantDb and deleteTenantDb check the tenant and hand the database work to
 * SysTenantManager.
 */
package com.dortera.cloudt.tenant.service.impl;

import com.dortera.cloudt.tenant.config.TenantProperties;
import com.dortera.cloudt.tenant.convert.SysTenantDbMigrateConvert;
import com.dortera.cloudt.tenant.model.entity.SysTenantDO;
import com.dortera.cloudt.tenant.model.entity.SysTenantDbMigrateDO;
import com.dortera.cloudt.tenant.model.vo.SysTenantDbMigrateVO;
import com.dortera.cloudt.tenant.service.SysTenantDbMigrateService;
import com.dortera.cloudt.tenant.service.manager.SysTenantManager;
import com.dortera.cloudt.tenant.service.repo.SysTenantDbMigrateRepo;
import com.dortera.cloudt.tenant.service.repo.SysTenantDbMigrateRepoProc;
import com.dortera.cloudt.tenant.service.repo.SysTenantRepoProc;
import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.common.constant.TenantIsolateStrategy;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SysTenantDbMigrateServiceImpl implements SysTenantDbMigrateService {

    private static final Logger log = LogManager.getLogger(SysTenantDbMigrateServiceImpl.class);

    /**
     * Shared mapper that queryByTenant uses to turn records into views.
     */
    private static final SysTenantDbMigrateConvert CONVERT = SysTenantDbMigrateConvert.INSTANCE;

    /**
     * Supplies the discovery-client switch and the configured client names that decide which apps
     * must report a migration.
     */
    @Autowired
    private TenantProperties tenantProperties;

    @Autowired
    private SysTenantDbMigrateRepo tenantDbMigrateRepo;

    @Autowired
    private SysTenantDbMigrateRepoProc tenantDbMigrateRepoProc;

    @Autowired
    private SysTenantRepoProc tenantRepoProc;

    @Autowired
    private SysTenantManager tenantManager;

    /**
     * 租户设置指定应用的数据迁移记录
     *
     * @return 数据库迁移记录id
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ApiResult<Long> addInit(SysTenantDO tenantDO,
                                   TenantIsolateStrategy isolateStrategy, String appCode) {
        // 检查指定租户的应用迁移记录是否存在
        SysTenantDbMigrateDO migrateDO =
                tenantDbMigrateRepoProc.getByTenantAndAppCode(tenantDO.getId(), appCode);
        // An existing record for the same tenant and app code is returned untouched, so repeated
        // calls neither add a record nor reset its start time or result.
        if (migrateDO != null) {
            return ApiResult.ok(migrateDO.getId());
        }
        migrateDO = new SysTenantDbMigrateDO();
        migrateDO.setSysTenantId(tenantDO.getId());
        migrateDO.setAppCode(appCode);
        migrateDO.setTenantIsolation(isolateStrategy.name());
        migrateDO.setDatabaseSourceId(tenantDO.getDatabaseSourceId());
        migrateDO.setSchemaName(tenantDO.getSchemaName());
        // New records start unsuccessful, with only a start time; updateResult is the method that
        // sets the outcome.
        migrateDO.setMigrateSuccess(false);
        migrateDO.setMigrateStartTime(LocalDateTime.now());
        tenantDbMigrateRepo.save(migrateDO);
        return ApiResult.ok(migrateDO.getId());
    }

    /**
     * 租户设置未更新应用的数据迁移记录为失败
     *
     * @return 迁移失败的应用名
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ApiResult<Set<String>> updateMigrateResultForTenant(Long tenantId,
                                                               TenantIsolateStrategy isolateStrategy,
                                                               Set<String> updatedApps) {
        // 开启服务发现或未配置客户端时,直接标记数据库已初始化
        if (tenantProperties.isDiscoveryClient() || tenantProperties.getClientNames().isEmpty()) {
            // No failed apps are reported in this case, whatever updatedApps holds.
            tenantRepoProc.updateDbInitialized(tenantId, true);
            return ApiResult.ok(Collections.emptySet());
        }
        // One timestamp serves as both start and finish of every failure record written by this
        // call.
        LocalDateTime now = LocalDateTime.now();
        Set<String> failApps = new HashSet<>();

        List<SysTenantDbMigrateDO> migrateDos = new ArrayList<>();
        // Each configured client absent from updatedApps gets a failed record with an offline
        // reason. For example, clients {a, b, c} with updatedApps {a} yield records and a result
        // of {b, c}, and the flag stays unset. updatedApps must not be null.
        for (String clientName : tenantProperties.getClientNames()) {
            if (updatedApps.contains(clientName)) {
                continue;
            }
            SysTenantDbMigrateDO migrateDO = new SysTenantDbMigrateDO();
            migrateDO.setSysTenantId(tenantId);
            migrateDO.setAppCode(clientName);
            migrateDO.setTenantIsolation(isolateStrategy.name());
            migrateDO.setMigrateSuccess(false);
            migrateDO.setMigrateStartTime(now);
            migrateDO.setMigrateFinishTime(now);
            migrateDO.setFailReason("服务不在线");
            migrateDos.add(migrateDO);
            failApps.add(clientName);
        }
        // Flag and failure records exclude each other: one call either sets the flag or saves
        // failures, never both.
        if (migrateDos.isEmpty()) {
            // 已经全部更新成功,则更新数据库初始化
            tenantRepoProc.updateDbInitialized(tenantId, true);
        } else {
            tenantDbMigrateRepo.saveAll(migrateDos);
        }
        return ApiResult.ok(failApps);
    }

    /**
     * 设置数据库迁移结果
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ApiResult<Long> updateResult(Long id, boolean success, String failReason) {
        // The id is returned whether or not a record with it exists.
        tenantDbMigrateRepoProc.updateResult(id, success, failReason);
        return ApiResult.ok(id);
    }

    /**
     * 创建指定租户业务数据库
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ApiResult<Long> createTenantDb(Long tenantId) {
        SysTenantDO tenant = tenantRepoProc.get(tenantId);
        if (tenant == null) {
            return ApiResult.fail("租户不存在");
        }
        // A null flag counts as not initialized, so only an explicit true blocks creation.
        if (Boolean.TRUE.equals(tenant.getDbInitialized())) {
            return ApiResult.fail("数据库已初始化");
        }
        // The result does not report how the sync went; ok follows once syncClientDb returns
        // without throwing.
        tenantManager.syncClientDb(tenant);
        return ApiResult.ok(tenantId);
    }

    /**
     * 对指定迁移记录进行数据库初始化
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ApiResult<Long> retry(Long id) {
        SysTenantDbMigrateDO migrateDO = tenantDbMigrateRepoProc.get(id);
        if (migrateDO == null) {
            return ApiResult.fail("记录不存在");
        }
        // The flag is updated only on success; a failed retry leaves the tenant as it was and
        // returns a generic failure.
        boolean retryResult = tenantManager.retry(migrateDO);
        if (retryResult) {
            updateTenantDbInitialized(migrateDO.getSysTenantId());
        }
        return retryResult ? ApiResult.ok(id) : ApiResult.fail("操作失败");
    }

    /**
     * 删除指定租户数据库
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ApiResult<Long> deleteTenantDb(Long tenantId) {
        // Only tenant existence is checked here; the initialized flag is neither read nor changed.
        SysTenantDO tenant = tenantRepoProc.get(tenantId);
        if (tenant == null) {
            return ApiResult.fail("租户不存在");
        }
        tenantManager.deleteClientDb(tenant);
        return ApiResult.ok(tenantId);
    }

    /**
     * 查询租户的数据库迁移记录
     */
    @Override
    public ApiResult<List<SysTenantDbMigrateVO>> queryByTenant(Long tenantId) {
        List<SysTenantDbMigrateDO> migrateDos = tenantDbMigrateRepoProc.queryByTenantId(tenantId);
        // An empty list short-circuits to an empty result without calling the converter.
        if (migrateDos.isEmpty()) {
            return ApiResult.ok(Collections.emptyList());
        }
        return ApiResult.ok(CONVERT.dos2Vos(migrateDos));
    }

    /**
     * 更新租户db初始化标识
     */
    private void updateTenantDbInitialized(Long tenantId) {
        // 存在未成功迁移的应用,则跳过
        long failNum = tenantDbMigrateRepoProc.countFailNum(tenantId);
        // This method only ever sets the flag to true. With three records for a tenant of which
        // one is still failed, the count is 1 and the flag stays as it was.
        if (failNum == 0) {
            tenantRepoProc.updateDbInitialized(tenantId, true);
        }
    }


    /**
     * 根据租户 标记获取迁移记录ID
     */
    @Override
    public ApiResult<Long> getMigrateId(Long tenantId, String appCode) {
        SysTenantDbMigrateDO migrateDO =
                tenantDbMigrateRepoProc.getByTenantAndAppCode(tenantId, appCode);
        // A missing record still yields an ok result with null data, so callers must test the
        // data, not the status, to tell the two cases apart.
        if (migrateDO != null) {
            return ApiResult.ok(migrateDO.getId());
        }
        return ApiResult.ok(null);
    }

}
