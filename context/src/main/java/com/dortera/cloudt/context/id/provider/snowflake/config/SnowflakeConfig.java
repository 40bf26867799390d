/*
 * Spring configuration for the snowflake ID provider, active when dortera.cloudt.id.gen-type is
 * SNOWFLAKE or not set at all. The provider bean takes whichever SnowflakeWorkerAssigner bean the
 * assigner-type property selects: MANUAL (also the default when unset), REDIS or DATABASE. The
 * Redis and database assigners also receive the application name. The database assigner gets a
 * JdbcTemplate built from the shared data source and the Environment captured by setEnvironment.
 */
package com.dortera.cloudt.context.id.provider.snowflake.config;

import com.dortera.cloudt.context.id.config.CloudtIdGeneratorAutoConfiguration;
import com.dortera.cloudt.context.id.config.IdProperties;
import com.dortera.cloudt.context.id.provider.snowflake.SnowflakeProvider;
import com.dortera.cloudt.context.id.provider.snowflake.assigner.DatabaseSnowflakeWorkerAssigner;
import com.dortera.cloudt.context.id.provider.snowflake.assigner.ManualSnowflakeWorkerAssigner;
import com.dortera.cloudt.context.id.provider.snowflake.assigner.RedisSnowflakeWorkerAssigner;
import com.dortera.cloudt.context.id.provider.snowflake.assigner.SnowflakeWorkerAssigner;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jdbc.JdbcProperties;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.lang.NonNull;

/**
 * 雪花id生成器
 * <p>
 * 条件：生成类型为雪花模式
 */
@ConditionalOnProperty(prefix = "dortera.cloudt.id",
        name = "gen-type", havingValue = "SNOWFLAKE", matchIfMissing = true)
public class SnowflakeConfig implements EnvironmentAware {

    /**
     * 应用的名称
     */
    @Value("${spring.application.name:#{'unknown'}}")
    private String dataCenterName;

    private final IdProperties idProperties;
    private final DataSource dataSource;
    /**
     * Set by Spring through setEnvironment and read only when the database assigner bean is built.
     */
    private Environment environment;

    public SnowflakeConfig(IdProperties idProperties, DataSource dataSource) {
        this.idProperties = idProperties;
        this.dataSource = dataSource;
    }

    @Override
    public void setEnvironment(@NonNull Environment environment) {
        this.environment = environment;
    }

    @Bean
    public SnowflakeProvider snowflakeProvider(SnowflakeWorkerAssigner workerAssigner) {
        return new SnowflakeProvider(workerAssigner);
    }

    /**
     * Default assigner, chosen when assigner-type is MANUAL or missing; it takes its worker
     * settings from IdProperties alone.
     */
    @Bean
    @ConditionalOnProperty(prefix = "dortera.cloudt.id",
            name = "assigner-type", havingValue = "MANUAL", matchIfMissing = true)
    public SnowflakeWorkerAssigner snowflakeWorkerAssignerManual() {
        return new ManualSnowflakeWorkerAssigner(idProperties);
    }

    @Bean
    @ConditionalOnProperty(prefix = "dortera.cloudt.id",
            name = "assigner-type", havingValue = "REDIS")
    public SnowflakeWorkerAssigner snowflakeWorkerAssignerRedis(RedisTemplate redisTemplate) {
        return new RedisSnowflakeWorkerAssigner(dataCenterName, idProperties, redisTemplate);
    }

    /**
     * Builds the JdbcTemplate through CloudtIdGeneratorAutoConfiguration.buildJdbcTemplate from
     * the Environment, data source, IdProperties and JDBC settings rather than injecting one.
     */
    @Bean
    @ConditionalOnProperty(prefix = "dortera.cloudt.id",
            name = "assigner-type", havingValue = "DATABASE")
    public SnowflakeWorkerAssigner snowflakeWorkerAssignerDatabase(JdbcProperties properties) {
        JdbcTemplate jdbcTemplate = CloudtIdGeneratorAutoConfiguration.buildJdbcTemplate(environment, dataSource,
                idProperties, properties);
        return new DatabaseSnowflakeWorkerAssigner(dataCenterName, idProperties, jdbcTemplate);
    }

}
