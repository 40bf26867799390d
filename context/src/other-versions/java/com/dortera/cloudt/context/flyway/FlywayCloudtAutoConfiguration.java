/*
 * Spring Boot auto-configuration that runs when dortera.flyway.enabled is true or unset and Flyway
 * is on the classpath. It registers a FlywayBuilder and a FlywayHelper and imports a runner that
 * migrates system scripts after startup. It is ordered after the DataSource, JdbcTemplate and
 * Hibernate JPA auto-configurations, so the default DataSource it injects already exists.
 * buildDataSource picks the builder's connection. The runner then hands the builder's system
 * Flyway to the helper on a TaskExecutor thread, so startup does not wait for migration.
 */
package com.dortera.cloudt.context.flyway;

import cn.hutool.core.lang.Assert;

import com.dortera.cloudt.context.flyway.support.FlywayHelper;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.flywaydb.core.Flyway;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.JdbcTemplateAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.task.TaskExecutor;
import org.springframework.util.StringUtils;

@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(prefix = "dortera.flyway", name = "enabled", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties(FlywayCloudtProperties.class)
@ConditionalOnClass(Flyway.class)
@AutoConfigureAfter({DataSourceAutoConfiguration.class, JdbcTemplateAutoConfiguration.class, HibernateJpaAutoConfiguration.class})
@Import(FlywayCloudtAutoConfiguration.FlywayAutoMigrate.class)
public class FlywayCloudtAutoConfiguration {

    private static final Logger log = LogManager.getLogger(FlywayCloudtAutoConfiguration.class);

    private final FlywayCloudtProperties properties;
    private final DataSource defaultDataSource;

    public FlywayCloudtAutoConfiguration(FlywayCloudtProperties properties, DataSource defaultDataSource) {
        this.properties = properties;
        this.defaultDataSource = defaultDataSource;
    }

    // An application can supply its own FlywayBuilder; otherwise one is built here. getIfAvailable
    // yields null when no HikariConfig bean exists, which makes buildDataSource move on to its
    // later fallbacks.
    @Bean
    @ConditionalOnMissingBean
    public FlywayBuilder flywayBuilder(ObjectProvider<HikariConfig> hikariConfigObjectProvider) {
        final DataSource dataSource = buildDataSource(hikariConfigObjectProvider.getIfAvailable());
        return new FlywayBuilder(dataSource, properties);
    }

    // Registered with no missing-bean condition, and it shares the same properties object as the
    // builder.
    @Bean
    public FlywayHelper flywayHolder(){
        return new FlywayHelper(properties);
    }

    /**
     * 如果有定义flyway的数据库连接，那么用flyway的；否则使用已有的HikariConfig，都没有则用默认数据源
     */
    private DataSource buildDataSource(HikariConfig defaultHikariConfig) {
        // A dedicated Flyway URL takes precedence. The driver, user and password must then be
        // non-blank, or Assert throws IllegalArgumentException with the given message and bean
        // creation fails.
        if (StringUtils.hasText(properties.getDbUrl())) {
            final HikariConfig config = new HikariConfig();
            config.setJdbcUrl(properties.getDbUrl());
            config.setDriverClassName(Assert.notBlank(properties.getDbDriverClassName(), "dbDriverClassName为空"));
            config.setUsername(Assert.notBlank(properties.getDbUser(), "dbUser为空"));
            config.setPassword(Assert.notBlank(properties.getDbPassword(), "dbPassword为空"));
            // Builds a Hikari pool used only for migrations, separate from the application's pool.
            return new HikariDataSource(config);
        }
        if (defaultHikariConfig != null) {
            // HikariDataSource extends HikariConfig, so a HikariConfig bean that is already a pool
            // is reused as it is. A plain config gets a new pool built from it.
            return defaultHikariConfig instanceof DataSource ? (DataSource) defaultHikariConfig : new HikariDataSource(defaultHikariConfig);
        }
        // With neither a Flyway URL nor a HikariConfig, migrations run on the application's
        // injected DataSource.
        return defaultDataSource;
    }

    /**
     * 启动后异步检查并执行系统数据库脚本
     */
    static class FlywayAutoMigrate implements ApplicationRunner {

        @Autowired
        private FlywayCloudtProperties flywayCloudtProperties;
        @Autowired
        private FlywayBuilder flywayBuilder;
        @Autowired
        private FlywayHelper flywayHelper;
        @Autowired
        private TaskExecutor taskExecutor;

        /**
         * Runs once after the context is refreshed and only queues the task. run returns at once,
         * and migration errors appear on the executor thread rather than in startup.
         */
        @Override
        public void run(ApplicationArguments args) throws Exception {
            taskExecutor.execute(() -> {
                log.info("检查【系统】数据库脚本...");
                checkSysScript();
                log.info("检查【系统】数据库脚本结束");
            });
        }

        private void checkSysScript() {
            // Migration runs only when autoMigrateAfterStart is a positive Duration; zero or
            // negative skips it. Only its sign is used here, so PT5S and PT1H both start migration
            // right away on the task thread.
            if (!flywayCloudtProperties.getAutoMigrateAfterStart().isNegative() && !flywayCloudtProperties.getAutoMigrateAfterStart().isZero()) {
                // Passes a factory instead of a Flyway, so the system Flyway and its location
                // check are created only when the helper calls it.
                flywayHelper.migrate(flywayBuilder::createFlywayForSys);
            } else {
                log.info("检查【系统】数据库脚本忽略");
            }
        }
    }
}
