package com.dortera.cloudt.context.id.config;

import cn.hutool.core.thread.ThreadUtil;

import com.dortera.cloudt.context.id.provider.CloudtIdCreator;
import com.dortera.cloudt.context.id.provider.snowflake.config.SnowflakeConfig;
import com.dortera.cloudt.context.id.provider.uidgenerator.config.UidConfig;
import com.dortera.cloudt.context.util.database.DatasourceLoadUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.JdbcProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * ID生成器自动装配：按dortera.cloudt.id.*提供{@link CloudtIdCreator}，按heart-beat定时续期worker，停止时释放
 */
@AutoConfiguration
@EnableConfigurationProperties({IdProperties.class, JdbcProperties.class})
@Import({SnowflakeConfig.class, UidConfig.class})
public class CloudtIdGeneratorAutoConfiguration implements SmartLifecycle {

    private static final Logger log = LogManager.getLogger(CloudtIdGeneratorAutoConfiguration.class);

    private final IdProperties idProperties;
    private final ObjectProvider<CloudtIdCreator> idCreators;
    private ScheduledExecutorService heartBeat;

    public CloudtIdGeneratorAutoConfiguration(IdProperties idProperties, ObjectProvider<CloudtIdCreator> idCreators) {
        this.idProperties = idProperties;
        this.idCreators = idCreators;
    }

    /**
     * worker分配使用的JdbcTemplate：未设置使用默认数据源时，按spring.datasource.*单独创建数据源
     */
    public static JdbcTemplate buildJdbcTemplate(Environment environment, DataSource dataSource,
                                                 IdProperties idProperties, JdbcProperties jdbcProperties) {
        // When useDefaultDatasource is true, the given dataSource is used. Otherwise a separate
        // pool is loaded, and if that returns null the given dataSource is used anyway.
        DataSource own = Boolean.TRUE.equals(idProperties.getUseDefaultDatasource()) ? null : DatasourceLoadUtil.loadForHikari(environment);
        JdbcTemplate jdbcTemplate = new JdbcTemplate(own == null ? dataSource : own);
        JdbcProperties.Template template = jdbcProperties.getTemplate();
        jdbcTemplate.setFetchSize(template.getFetchSize());
        jdbcTemplate.setMaxRows(template.getMaxRows());
        if (template.getQueryTimeout() != null) {
            // Only whole seconds are kept: a 2.7 second timeout becomes 2.
            jdbcTemplate.setQueryTimeout((int) template.getQueryTimeout().getSeconds());
        }
        return jdbcTemplate;
    }

    @Override
    public void start() {
        // The first renewal runs one period after start. Each later one runs a period after the
        // previous ends, so slow renewals never overlap. A zero or negative heart-beat makes
        // scheduleWithFixedDelay throw.
        long period = idProperties.getHeartBeat().toMillis();
        // The thread is a daemon, so it does not keep the JVM alive.
        heartBeat = Executors.newSingleThreadScheduledExecutor(ThreadUtil.newNamedThreadFactory("cloudt-id-heart-beat-", true));
        heartBeat.scheduleWithFixedDelay(() -> idCreators.forEach(creator -> {
            // Each creator is renewed on its own. Catching here keeps one failure from skipping
            // the others, and an escaping exception would cancel the schedule.
            try {
                creator.refreshWorkerAssigner();
            } catch (Exception e) {
                log.error("ID生成器续期异常：", e);
            }
        }), period, period, TimeUnit.MILLISECONDS);
    }

    @Override
    public void stop() {
        // Renewals are stopped before the workers are released.
        heartBeat.shutdownNow();
        heartBeat = null;
        idCreators.forEach(CloudtIdCreator::destroy);
    }

    @Override
    public boolean isRunning() {
        return heartBeat != null;
    }

    /**
     * 最后停止，最晚释放worker
     */
    @Override
    public int getPhase() {
        return Integer.MIN_VALUE;
    }
}
