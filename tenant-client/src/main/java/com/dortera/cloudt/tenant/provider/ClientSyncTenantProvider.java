/*
 * Migrates the database schema of every schema-isolated tenant: executeSync fetches all tenants
 * from TenantProvider and, for each whose isolation strategy is SCHEMA, hands FlywayHelper a
 * supplier that builds that tenant's Flyway through FlywayBuilder. sync wraps this pass in retries
 * whose count and pause come from TenantClientProperties.
 */
package com.dortera.cloudt.tenant.provider;

import com.dortera.cloudt.context.flyway.FlywayBuilder;
import com.dortera.cloudt.context.flyway.support.FlywayHelper;
import com.dortera.cloudt.tenant.config.TenantClientProperties;
import com.dortera.cloudt.tenant.config.datasource.AbstractTenantDatasourceProvider;
import com.dortera.yst.common.constant.TenantIsolateStrategy;
import com.dortera.yst.system.dto.SysTenantDTO;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 同步客户端租户，主要更新多租户数据库
 */
public class ClientSyncTenantProvider {
    private static final Logger log = LogManager.getLogger(ClientSyncTenantProvider.class);

    private final TenantClientProperties clientProperties;

    private final TenantProvider tenantProvider;

    private final FlywayHelper flywayHelper;

    private final FlywayBuilder flywayBuilder;

    public ClientSyncTenantProvider(TenantClientProperties clientProperties, TenantProvider tenantProvider, FlywayHelper flywayHelper, FlywayBuilder flywayBuilder) {
        this.clientProperties = clientProperties;
        this.tenantProvider = tenantProvider;
        this.flywayHelper = flywayHelper;
        this.flywayBuilder = flywayBuilder;
    }

    /**
     * 同步当前微服务的所有租户到本地
     */
    public boolean sync() {
        try {
            executeSync();
        } catch (Exception e) {
            log.error("同步客户端租户数据表结构异常：", e);

            // 重试
            int times = 1;
            while (times < clientProperties.getSyncDbRetryTimes()) {
                try {
                    // The pause comes before each retry, including the first one.
                    TimeUnit.SECONDS.sleep(clientProperties.getRetryInterval().getSeconds());
                    log.info("重试同步客户端租户数据表结构第{}次...", times);
                    executeSync();
                    log.info("重试同步客户端租户数据表结构第{}次成功！", times);
                    return true;
                } catch (InterruptedException e1) {
                    // 线程中断(如停机)时停止重试
                    Thread.currentThread().interrupt();
                    return false;
                } catch (Exception e1) {
                    log.error("第" + times + "次同步客户端租户数据表结构异常：", e1);
                }
                times++;
            }
            return false;
        }
        return true;
    }

    private void executeSync() {
        Collection<SysTenantDTO> tenants = tenantProvider.getAllTenant().values();
        // Having no tenants is logged and counts as success, so sync returns true.
        if (tenants.isEmpty()) {
            log.warn("暂无租户信息");
            return;
        }

        // An exception from one tenant stops the loop, leaving the tenants after it to the next
        // retry.
        for (SysTenantDTO tenant : tenants) {
            if (tenant.getIsolationStrategy() != null && tenant.getIsolationStrategy() == TenantIsolateStrategy.SCHEMA) {
                // The tenant's schema name goes through
                // AbstractTenantDatasourceProvider.getTenantSchema before a Flyway is built for
                // it.
                flywayHelper.migrate(() -> flywayBuilder.createFlywayForTenant(AbstractTenantDatasourceProvider.getTenantSchema(tenant.getSchemaName())));
            } else {
                log.info("租户【{}, {}】未启用数据独立schema", tenant.getTenantName(), tenant.getId());
            }
        }
    }
}
