/*
 * Exposes tenant schema creation and cleanup as a Dubbo service, each built on a Flyway instance
 * for the prefixed tenant schema. Any exception is logged and returned as ApiResult.fail with its
 * message instead of propagating to the caller, and success returns ok(true).
 */
package com.dortera.cloudt.tenant.rpc.consumer;

import com.dortera.cloudt.context.flyway.FlywayBuilder;
import com.dortera.cloudt.context.flyway.support.FlywayHelper;
import com.dortera.cloudt.tenant.config.datasource.AbstractTenantDatasourceProvider;
import com.dortera.yst.common.base.ApiResult;

import org.apache.dubbo.config.annotation.DubboService;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 租户数据库访问实现类
 */
@DubboService
public class TenantDatabaseRpcProviderImpl implements TenantDatabaseRpcProvider {

    private static final Logger log = LogManager.getLogger(TenantDatabaseRpcProviderImpl.class);

    @Autowired
    private FlywayBuilder flywayBuilder;
    @Autowired
    private FlywayHelper flywayHelper;


    @Override
    public ApiResult<Boolean> schemaCreate(String schema) {
        log.info("创建新租户schema：{}", schema);
        // The incoming name goes through getTenantSchema first, so with default schema "base" a
        // request for "t1" migrates "base_t1"; dropping uses the same naming rule.
        try {
            //创建租户器指定的schema
            flywayHelper.migrate(() -> flywayBuilder.createFlywayForTenant(AbstractTenantDatasourceProvider.getTenantSchema(schema)));
        } catch (Exception e) {
            log.error("创建租户schema异常：", e);
            return ApiResult.fail(e.getMessage());
        }
        log.info("创建新租户schema：【{}】成功！", schema);
        return ApiResult.ok(true);
    }

    @Override
    public ApiResult<Boolean> schemaDrop(String schema) {
        log.info("删除租户schema：{}", schema);
        // Runs Flyway clean directly rather than through flywayHelper, removing the objects in
        // that prefixed schema.
        try {
            // 清除租户schema的所有表, schema由flyway创建时一并删除
            flywayBuilder.createFlywayForTenant(AbstractTenantDatasourceProvider.getTenantSchema(schema)).clean();
        } catch (Exception e) {
            log.error("删除租户schema异常：", e);
            return ApiResult.fail(e.getMessage());
        }
        log.info("删除租户schema：【{}】成功！", schema);
        return ApiResult.ok(true);
    }
}
