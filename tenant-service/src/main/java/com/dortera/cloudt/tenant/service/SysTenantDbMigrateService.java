/*
 * Declares how tenant database migration is recorded and driven per application. A record per
 * tenant and app code is opened, then finished with a result, retried or queried, while separate
 * calls create or delete a tenant's business database. Every method answers through ApiResult.
 */
package com.dortera.cloudt.tenant.service;

import com.dortera.cloudt.tenant.model.entity.SysTenantDO;
import com.dortera.cloudt.tenant.model.vo.SysTenantDbMigrateVO;
import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.common.constant.TenantIsolateStrategy;

import java.util.List;
import java.util.Set;

/**
 * updateMigrateResultForTenant answers with the app names whose records it set to failed, while
 * updateResult stores the outcome for a single record id.
 */
public interface SysTenantDbMigrateService {

    /**
     * 租户设置指定应用的数据迁移记录
     *
     * @return 数据库迁移记录id
     */
    ApiResult<Long> addInit(SysTenantDO tenantDO, TenantIsolateStrategy isolateStrategy,
                            String appCode);

    /**
     * 租户设置未更新应用的数据迁移记录为失败
     *
     * @return 迁移失败的应用名
     */
    ApiResult<Set<String>> updateMigrateResultForTenant(Long tenantId,
                                                        TenantIsolateStrategy isolateStrategy,
                                                        Set<String> updatedApps);

    /**
     * 设置数据库迁移结果
     *
     * @param id         id
     * @param success    是否成功
     * @param failReason 失败原因
     * @return id
     */
    ApiResult<Long> updateResult(Long id, boolean success, String failReason);

    /**
     * 创建指定租户业务数据库
     */
    ApiResult<Long> createTenantDb(Long tenantId);

    /**
     * 对指定迁移记录进行数据库初始化
     */
    ApiResult<Long> retry(Long id);

    /**
     * 删除指定租户数据库
     */
    ApiResult<Long> deleteTenantDb(Long tenantId);

    /**
     * 查询租户的数据库迁移记录
     */
    ApiResult<List<SysTenantDbMigrateVO>> queryByTenant(Long tenantId);

    /**
     * 根据租户 标记获取迁移记录
     */
    ApiResult<Long> getMigrateId(Long tenantId, String appCode);

}
