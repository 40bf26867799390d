/*
 * Auto-configuration that is active when dortera.flyway.enabled is "true" or absent and Flyway is
 * on the classpath, ordered after the datasource, JDBC and JPA auto-configurations. It builds a
 * FlywayBuilder from a Hikari data source read from the Environment, and a FlywayHelper, both from
 * the bound properties. The imported runner, once the application has started, hands a
 * system-script check to the TaskExecutor. That check either skips or passes the builder's system
 * Flyway factory to the helper's migrate.
 */
package com.dortera.cloudt.context.flyway;

import cn.hutool.core.lang.Assert;

import com.dortera.cloudt.context.flyway.support.FlywayHelper;
import com.dortera.cloudt.context.util.database.DatasourceLoadUtil;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.flywaydb.core.Flyway;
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
import org.springframework.core.env.Environment;
import org.springframework.core.task.TaskExecutor;

/**
 * Flyway自动装配
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(
        prefix = "dortera.flyway",
        name = "enabled",
        havingValue = "true",
        matchIfMissing = true
)
@EnableConfigurationProperties(FlywayCloudtProperties.class)
@ConditionalOnClass(Flyway.class)
@AutoConfigureAfter({
        DataSourceAutoConfiguration.class,
        JdbcTemplateAutoConfiguration.class,
        HibernateJpaAutoConfiguration.class
})
@Import({
        // Importing the runner registers it as a bean, so its fields are autowired and Spring Boot
        // calls run after startup; this needs a TaskExecutor bean.
        FlywayCloudtAutoConfiguration.FlywayAutoMigrate.class
})
public class FlywayCloudtAutoConfiguration {

    private static final Logger log = LogManager.getLogger(FlywayCloudtAutoConfiguration.class);

    private final FlywayCloudtProperties properties;

    public FlywayCloudtAutoConfiguration(final FlywayCloudtProperties properties) {
        this.properties = properties;
    }

    // An application's own FlywayBuilder bean replaces this one.
    @Bean
    @ConditionalOnMissingBean
    public FlywayBuilder flywayBuilder(Environment environment) {

        // The data source is built from Environment properties, not taken from a DataSource bean;
        // a null result makes the hutool assert throw and fails context startup.
        final DataSource dataSource = DatasourceLoadUtil.loadForHikari(environment);
        Assert.notNull(dataSource, "初始化flyway失败，未加载到有效数据源");

        return new FlywayBuilder(dataSource, properties);
    }

    @Bean
    public FlywayHelper flywayHolder() {
        return new FlywayHelper(properties);
    }


    static class FlywayAutoMigrate implements ApplicationRunner {

        @Autowired
        private FlywayCloudtProperties flywayCloudtProperties;

        @Autowired
        private FlywayBuilder flywayBuilder;

        @Autowired
        private FlywayHelper flywayHelper;

        @Autowired
        private TaskExecutor taskExecutor;

        @Override
        public void run(ApplicationArguments args) throws Exception {

            // run returns at once; the check runs on an executor thread, so errors from it are not
            // thrown from run.
            taskExecutor.execute(() -> {
                log.info("检查【系统】数据库脚本...");

                checkSysScript();

                log.info("检查【系统】数据库脚本结束");
            });

        }

        private void checkSysScript() {
            // Only the sign of the duration is checked here: zero or negative turns automatic
            // migration off, and its length is not used as a wait in this method.
            if (flywayCloudtProperties.getAutoMigrateAfterStart().isNegative()
                    || flywayCloudtProperties.getAutoMigrateAfterStart().isZero()) {

                log.info("检查【系统】数据库脚本忽略");
                return;
            }

            // A method reference is passed, so the helper decides when the system Flyway instance
            // is created.
            flywayHelper.migrate(flywayBuilder::createFlywayForSys);

        }


    }

}
