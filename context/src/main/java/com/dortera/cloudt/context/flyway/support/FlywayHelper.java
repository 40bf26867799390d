package com.dortera.cloudt.context.flyway.support;

import com.dortera.cloudt.context.flyway.FlywayCloudtProperties;

import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.output.MigrateResult;

/**
 * Flyway执行工具
 */
public class FlywayHelper {

    private static final Logger log = LogManager.getLogger(FlywayHelper.class);

    private final FlywayCloudtProperties properties;

    public FlywayHelper(FlywayCloudtProperties properties) {
        this.properties = properties;
    }

    /**
     * 执行数据库脚本
     *
     * @param flywaySupplier flyway
     */
    public synchronized void migrate(Supplier<Flyway> flywaySupplier) {
        // The method is synchronized, so migrations through the same helper never overlap. The
        // Flyway instance is only obtained once the lock is held.
        Flyway flyway = flywaySupplier.get();
        MigrateResult result = flyway.migrate();
        log.info("数据库脚本【{}】执行完毕，共执行{}个，当前版本：{}", result.schemaName,
                result.migrationsExecuted, result.targetSchemaVersion);
    }
}
