/*
 * Creates and removes a tenant's schema across the business client applications that expose
 * TenantDatabaseRpcProvider over Dubbo and are registered in Nacos. Each path asks Nacos for
 * providers keyed by application code, keeps only enabled and healthy instances, then narrows the
 * applications by the discovery and client-name settings. For each chosen application it calls
 * schemaCreate or schemaDrop on one instance after another until one succeeds. The outcome is
 * recorded in the migrate records kept by SysTenantDbMigrateService. Sync runs on the task
 * executor or inline depending on configuration, while delete always runs on the executor.
 */
package com.dortera.cloudt.tenant.service.manager;

import cn.hutool.core.text.CharSequenceUtil;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.dortera.cloudt.context.dubbo.DubboNacosHolder;
import com.dortera.cloudt.tenant.config.TenantProperties;
import com.dortera.cloudt.tenant.model.entity.SysTenantDO;
import com.dortera.cloudt.tenant.model.entity.SysTenantDbMigrateDO;
import com.dortera.cloudt.tenant.rpc.consumer.TenantDatabaseRpcProvider;
import com.dortera.cloudt.tenant.service.SysTenantDbMigrateService;
import com.dortera.cloudt.tenant.service.repo.SysTenantRepoProc;
import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.common.constant.TenantIsolateStrategy;
import com.dortera.yst.common.exception.BusinessException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Component;

@Component
public class SysTenantManager {

    private static final Logger log = LogManager.getLogger(SysTenantManager.class);

    /**
     * Used only to clear the tenant's db-initialized flag after the selected clients have dropped
     * the schema.
     */
    @Autowired
    private SysTenantRepoProc sysTenantRepoProc;

    @Autowired
    @Lazy
    private SysTenantDbMigrateService tenantDbMigrateService;

    /**
     * Supplies the async switch, the discovery switch, the configured client names and the timeout
     * for building each per-instance RPC proxy.
     */
    @Autowired
    private TenantProperties tenantProperties;

    @Autowired
    private TaskExecutor taskExecutor;

    /**
     * 同步客户端ddl
     *
     * @param tenantDO
     * @return
     */
    public boolean syncClientDb(SysTenantDO tenantDO) {

        // When async, the returned true only means the task was submitted; the real result and any
        // exception reach only the log in whenComplete.
        if (tenantProperties.isAsyncCall()) {

            CompletableFuture.supplyAsync(() -> executeSyncClientDb(tenantDO), taskExecutor)
                    .whenComplete((res, e) -> {
                        if (e != null) {
                            log.error("更新客户端租户schema异常：", e);
                            return;
                        }
                        // False here means no healthy client was found although discovery is on or
                        // client names are configured.
                        if (!Boolean.TRUE.equals(res)) {
                            log.error("更新客户端租户【{}, {}】schema失败：未查询到有效客户端", tenantDO.getSchemaName(), tenantDO.getId());
                            return;
                        }
                        log.info("更新客户端租户【{}, {}】schema成功！", tenantDO.getSchemaName(), tenantDO.getId());
                    });
            return true;
        } else {
            return executeSyncClientDb(tenantDO);
        }
    }

    /**
     * 重试租户初始化
     *
     * @param migrateDO
     * @return
     */
    public boolean retry(SysTenantDbMigrateDO migrateDO) {
        Class<TenantDatabaseRpcProvider> clientInterface = TenantDatabaseRpcProvider.class;
        Map<String, List<Instance>> clientInstanceMap = queryClientInstance(clientInterface);
        // Applications whose instances are all disabled or unhealthy were already dropped by
        // queryClientInstance, so they take the offline branch too. The retry reuses the existing
        // migrate id, does not consult clientNames and runs synchronously whatever the async
        // setting.
        if (!clientInstanceMap.isEmpty() && clientInstanceMap.containsKey(migrateDO.getAppCode())) {
            List<Instance> instances = clientInstanceMap.get(migrateDO.getAppCode());
            //更新客户端数据库结构
            syncTargetClientDb(migrateDO.getId(), migrateDO.getAppCode(), migrateDO.getSchemaName(), clientInterface, instances);
            return true;
        } else {
            log.info("更新租户客户端ddl时未查询到指定客户端【{}】", migrateDO.getAppCode());

            //更新迁移记录结果
            tenantDbMigrateService.updateResult(migrateDO.getId(), false, "指定的应用服务不在线");
            return false;
        }
    }

    /**
     * 删除当前租户在客户服务中的数据表
     *
     * @param tenantDO
     * @return
     */
    public boolean deleteClientDb(SysTenantDO tenantDO) {
        // Delete ignores the async setting and always returns true at once; failures reach only
        // the log.
        CompletableFuture.supplyAsync(() -> executeDeleteClientDb(tenantDO), taskExecutor)
                .whenComplete((res, e) -> {
                    if (e != null) {
                        log.error("删除客户端租户schema异常：", e);
                        return;
                    }
                    if (!Boolean.TRUE.equals(res)) {
                        log.error("删除客户端租户【{}, {}】失败", tenantDO.getSchemaName(), tenantDO.getId());
                        return;
                    }
                    log.info("删除客户端租户【{}, {}】成功！", tenantDO.getSchemaName(), tenantDO.getId());
                });
        return true;
    }

    /**
     * 实际删除ddl操作
     *
     * @param tenantDO
     * @return
     */
    private boolean executeDeleteClientDb(SysTenantDO tenantDO) {
        Class<TenantDatabaseRpcProvider> clientInterface = TenantDatabaseRpcProvider.class;
        Map<String, List<Instance>> clientInstanceMap = queryClientInstance(clientInterface);
        if (clientInstanceMap.isEmpty()) {
            log.info("删除租户客户端schema时未查询到有效客户端");
            // With no healthy client at all, success is reported only when nothing is expected:
            // discovery off and no client names configured. Example: discovery off with
            // clientNames [a] gives false.
            return !tenantProperties.isDiscoveryClient() && tenantProperties.getClientNames().isEmpty();
        } else {
            boolean deleted = true;
            for (Map.Entry<String, List<Instance>> entry : clientInstanceMap.entrySet()) {
                String appCode = entry.getKey();
                //是否已配置或全部
                if (!tenantProperties.isDiscoveryClient() && !tenantProperties.getClientNames().contains(appCode)) {
                    // With discovery on, every found application is processed; with it off, only
                    // those listed in clientNames are.
                    log.info("删除租户客户端，忽略客户端：{}", appCode);
                    continue;
                }

                // An application with no migrate id for this tenant is skipped and does not affect
                // the result.
                Long migrateId = tenantDbMigrateService.getMigrateId(tenantDO.getId(), appCode).getData();
                if (migrateId == null) {
                    continue;
                }
                //删除目标客户端表
                deleted &= deleteTargetClientDb(migrateId, appCode, tenantDO.getSchemaName(), clientInterface, entry.getValue());
            }
            // The &= above still calls deleteTargetClientDb for each application after an earlier
            // failure, so all are attempted. A single failure leaves the db-initialized flag
            // unchanged. If every application was skipped, deleted stays true and the flag is
            // cleared anyway.
            if (!deleted) {
                return false;
            }
            //更新租户初始化标识
            sysTenantRepoProc.updateDbInitialized(tenantDO.getId(), false);
            return true;
        }
    }

    /**
     * 实际更新ddl操作
     *
     * @param tenantDO
     * @return
     */
    private boolean executeSyncClientDb(SysTenantDO tenantDO) {

        //租户隔离策略
        TenantIsolateStrategy isolateStrategy = TenantIsolateStrategy.parse(tenantDO.getTenantIsolation());
        Class<TenantDatabaseRpcProvider> clientInterface = TenantDatabaseRpcProvider.class;
        Map<String, List<Instance>> clientInstanceMap = queryClientInstance(clientInterface);
        if (clientInstanceMap.isEmpty()) {
            log.info("更新租户客户端schema时未查询到有效客户端");
            // Same rule as in delete: an empty client map counts as success only when discovery is
            // off and no client names are configured.
            return !tenantProperties.isDiscoveryClient() && tenantProperties.getClientNames().isEmpty();
        } else {

            Set<String> updatedApps = new HashSet<>();
            for (Map.Entry<String, List<Instance>> entry : clientInstanceMap.entrySet()) {
                String appCode = entry.getKey();
                //是否已配置或全部
                if (!tenantProperties.isDiscoveryClient() && !tenantProperties.getClientNames().contains(appCode)) {
                    log.info("更新租户客户端，忽略客户端：{}", appCode);
                    continue;
                }
                // Collects each application that got a new migrate record; the set is handed to
                // updateMigrateResultForTenant after the loop.
                updatedApps.add(appCode);

                //初始化迁移日志
                ApiResult<Long> addInitResult = tenantDbMigrateService.addInit(tenantDO, isolateStrategy, appCode);

                //更新客户端数据库结构
                syncTargetClientDb(addInitResult.getData(), appCode, tenantDO.getSchemaName(), clientInterface, entry.getValue());
            }
            //更新租户全部客户端迁移结果
            tenantDbMigrateService.updateMigrateResultForTenant(tenantDO.getId(), isolateStrategy, updatedApps);
            // True is returned even if some clients failed; per-client outcomes are written to the
            // migrate records by syncTargetClientDb.
            return true;
        }
    }

    /**
     * 删除指定客户端的指定租户ddl
     *
     * @param migrateId
     * @param appCode
     * @param schemaName
     * @param clientInterface
     * @param instances
     */
    private boolean deleteTargetClientDb(Long migrateId, String appCode, String schemaName, Class<TenantDatabaseRpcProvider> clientInterface, List<Instance> instances) {
        // Instances are tried in order and the loop stops at the first successful drop; a failed
        // proxy lookup, a thrown call or an unsuccessful result moves on to the next instance.
        TenantDatabaseRpcProvider provider = null;
        ApiResult<Boolean> deleteResult = null;
        for (Instance instance : instances) {
            // Resetting here makes the check after the loop reflect only the last instance tried.
            deleteResult = null;
            try {
                provider = DubboNacosHolder.getInstanceOfSpecial(clientInterface, null, instance, tenantProperties.getCreateTimeOut());
            } catch (Exception e) {
                log.error("获取租户客户端异常：", e);
                continue;
            }
            try {
                deleteResult = provider.schemaDrop(schemaName);
            } catch (Exception e) {
                log.error("调用租户客户端接口删除租户schema异常：", e);
                continue;
            }
            if (deleteResult != null && deleteResult.isSuccess()) {
                log.info("删除租户客户端schema成功：{}", appCode);
                break;
            }
        }
        // On success the migrate record is marked unsuccessful with a deleted message. On failure,
        // including an empty instance list, the record is left untouched and false is returned.
        if (deleteResult != null && deleteResult.isSuccess()) {
            tenantDbMigrateService.updateResult(migrateId, false, "已删除");
            return true;
        }
        return false;
    }

    /**
     * 更新指定客户端的指定租户ddl
     *
     * @param migrateId
     * @param appCode
     * @param schemaName
     * @param clientInterface
     * @param instances
     */
    private void syncTargetClientDb(Long migrateId, String appCode, String schemaName, Class<TenantDatabaseRpcProvider> clientInterface, List<Instance> instances) {

        TenantDatabaseRpcProvider provider = null;
        ApiResult<Boolean> createResult = null;
        // Keeps the message of the latest exception. It is used only when the last instance tried
        // produced no result.
        String lastError = null;

        for (Instance instance : instances) {
            createResult = null;

            try {
                provider = DubboNacosHolder.getInstanceOfSpecial(clientInterface, null, instance, tenantProperties.getCreateTimeOut());
            } catch (Exception e) {
                log.error("获取租户客户端异常：", e);
                lastError = "获取租户客户端失败：" + e.getMessage();
                continue;
            }

            try {
                createResult = provider.schemaCreate(schemaName);
            } catch (Exception e) {
                log.error("调用租户客户端接口更新租户schema异常：", e);
                lastError = "更新客户端数据表结构失败：" + e.getMessage();
                continue;
            }

            if (createResult != null && createResult.isSuccess()) {
                log.info("更新租户客户端schema成功：{}", appCode);
                break;
            }
        }


        if (createResult != null && createResult.isSuccess()) {
            //更新相应迁移记录为成功！
            tenantDbMigrateService.updateResult(migrateId, true, null);
        } else {
            // If the last instance tried threw, createResult is null and the latest exception
            // message is used; otherwise the returned message is used, or a default when blank.
            // Example: A returns failure with message x and B throws y, so the record gets y. If A
            // throws y and B returns x, it gets x. With no instances the message stays null.
            lastError = createResult == null ? lastError : CharSequenceUtil.blankToDefault(createResult.getMsg(), "更新租户客户端ddl失败");
            //更新相应迁移记录为失败！
            tenantDbMigrateService.updateResult(migrateId, false, lastError);
        }
    }


    /**
     * 查询服务提供者列表
     *
     * @param clientInterface 服务接口
     * @return
     */
    private Map<String, List<Instance>> queryClientInstance(Class<?> clientInterface) {

        // The service name is built from the providers category and the interface, with null as
        // the third argument. It is then looked up in Nacos, and callers treat the keys of the
        // result as application codes.
        String serviceName = DubboNacosHolder.buildServiceName("providers", clientInterface, null);

        //通过dubbo接口获取提供者服务实例列表
        Map<String, List<Instance>> instanceMap = null;
        try {
            instanceMap = DubboNacosHolder.queryNacosInstanceForApplication(serviceName, null);
        } catch (NacosException e) {
            // Registry failures are rethrown as BusinessException. In the async paths this
            // exception ends up in the whenComplete log.
            throw new BusinessException("查询租户的业务客户端失败", e);
        }
        if (instanceMap.isEmpty()) {
            return instanceMap;
        }

        Map<String, List<Instance>> resultMap = new HashMap<>(instanceMap.size());
        List<Instance> instances = null;
        for (Map.Entry<String, List<Instance>> entry : instanceMap.entrySet()) {
            // Only instances that are both enabled and healthy are kept. An application left with
            // none is omitted, so callers treat it like an offline one.
            instances = entry.getValue().stream().filter(t -> t.isEnabled() && t.isHealthy()).collect(Collectors.toList());
            if (instances.isEmpty()) {
                continue;
            }
            resultMap.put(entry.getKey(), instances);
        }

        return resultMap;
    }

}
