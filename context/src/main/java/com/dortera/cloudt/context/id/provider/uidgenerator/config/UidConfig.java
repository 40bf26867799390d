/*
 * Spring configuration for the uid-generator ID scheme. It is active only when
 * dortera.cloudt.id.gen-type, with hyphens turned into underscores, equals UID_GENERATOR ignoring
 * case, so uid-generator and UID_GENERATOR both match and an unset value does not. The
 * assigner-type property selects one WorkerIdAssigner bean: MANUAL by default, REDIS or DATABASE.
 * That bean feeds the CachedUidGenerator, which is set up from the uid bit widths and epoch, and
 * also the UidProvider that joins generator and assigner. After initialization, afterPropertiesSet
 * logs the capacity these settings give.
 */
package com.dortera.cloudt.context.id.provider.uidgenerator.config;

import com.dortera.cloudt.context.id.config.CloudtIdGeneratorAutoConfiguration;
import com.dortera.cloudt.context.id.config.IdProperties;
import com.dortera.cloudt.context.id.provider.uidgenerator.UidGenerator;
import com.dortera.cloudt.context.id.provider.uidgenerator.UidProvider;
import com.dortera.cloudt.context.id.provider.uidgenerator.impl.CachedUidGenerator;
import com.dortera.cloudt.context.id.provider.uidgenerator.worker.DatabaseWorkerIdAssigner;
import com.dortera.cloudt.context.id.provider.uidgenerator.worker.ManualWorkerIdAssigner;
import com.dortera.cloudt.context.id.provider.uidgenerator.worker.RedisWorkerIdAssigner;
import com.dortera.cloudt.context.id.provider.uidgenerator.worker.WorkerIdAssigner;
import com.dortera.cloudt.context.util.DatetimeUtil;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jdbc.JdbcProperties;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.lang.NonNull;
import org.springframework.util.Assert;

/**
 * uid-generator算法生成器
 * <p>
 * 条件：生成类型为uid-generator
 */
@ConditionalOnExpression("'${dortera.cloudt.id.gen-type:}'.replace('-', '_').equalsIgnoreCase('UID_GENERATOR')")
public class UidConfig implements EnvironmentAware, InitializingBean {

    private static final Logger log = LogManager.getLogger(UidConfig.class);

    /**
     * 应用的名称
     */
    @Value("${spring.application.name:#{'unknown'}}")
    private String dataCenterName;

    private final IdProperties idProperties;
    private final DataSource dataSource;
    /**
     * Captured by setEnvironment and used only when building the database assigner's JdbcTemplate.
     */
    private Environment environment;

    public UidConfig(IdProperties idProperties, DataSource dataSource) {
        this.idProperties = idProperties;
        this.dataSource = dataSource;
    }

    @Override
    public void setEnvironment(@NonNull Environment environment) {
        this.environment = environment;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // An epoch string that does not match DatetimeUtil.FORMATTER_DATE makes parsing throw
        // here, which stops the bean from initializing.
        logGeneratorInfo();
    }

    @Bean
    public UidProvider uidProvider(UidGenerator uidGenerator, WorkerIdAssigner workerIdAssigner) {
        return new UidProvider(uidGenerator, workerIdAssigner);
    }

    @Bean
    public CachedUidGenerator cachedUidGenerator(WorkerIdAssigner workerIdAssigner) {
        CachedUidGenerator uidGenerator = new CachedUidGenerator();

        UidProperties properties = idProperties.getUid();
        int total = properties.getTimeBits() + properties.getWorkerBits() + properties.getSeqBits();

        // The three widths must sum to exactly 63, for example 28 + 22 + 13. Any other total
        // throws IllegalArgumentException and the generator bean is not created.
        Assert.isTrue(total == 63, "uid参数配置有误，timeBits + workerBits + seqBits = 64");

        uidGenerator.setTimeBits(properties.getTimeBits());
        uidGenerator.setWorkerBits(properties.getWorkerBits());
        uidGenerator.setSeqBits(properties.getSeqBits());
        uidGenerator.setBoostPower(properties.getBoostPower());
        uidGenerator.setPaddingFactor(properties.getPaddingFactor());
        uidGenerator.setEpochStr(properties.getEpochStr());
        uidGenerator.setWorkerIdAssigner(workerIdAssigner);
        return uidGenerator;
    }

    /**
     * Default assigner, chosen when assigner-type is MANUAL or missing.
     */
    @Bean
    @ConditionalOnProperty(prefix = "dortera.cloudt.id",
            name = "assigner-type", havingValue = "MANUAL", matchIfMissing = true)
    public WorkerIdAssigner workerIdAssignerManual() {
        return new ManualWorkerIdAssigner(idProperties);
    }

    @Bean
    @ConditionalOnProperty(prefix = "dortera.cloudt.id",
            name = "assigner-type", havingValue = "REDIS")
    public WorkerIdAssigner workerIdAssignerRedis(RedisTemplate redisTemplate) {
        return new RedisWorkerIdAssigner(idProperties, redisTemplate, dataCenterName);
    }

    @Bean
    @ConditionalOnProperty(prefix = "dortera.cloudt.id",
            name = "assigner-type", havingValue = "DATABASE")
    public WorkerIdAssigner workerIdAssignerDatabase(JdbcProperties properties) {
        // Same JdbcTemplate construction as the snowflake database assigner, using the Environment
        // stored by setEnvironment.
        JdbcTemplate jdbcTemplate = CloudtIdGeneratorAutoConfiguration.buildJdbcTemplate(environment, dataSource,
                idProperties, properties);
        return new DatabaseWorkerIdAssigner(idProperties, jdbcTemplate, dataCenterName);
    }

    private void logGeneratorInfo() {
        UidProperties prop = idProperties.getUid();
        // The epoch is the configured date at midnight.
        LocalDateTime epochTime = LocalDateTime.of(LocalDate.parse(prop.getEpochStr(), DatetimeUtil.FORMATTER_DATE), LocalTime.MIN);
        // The time field spans 2^timeBits seconds from the epoch. With timeBits 28 that is
        // 268435456 seconds, about 3106 days.
        LocalDateTime maxDateTime = epochTime.plus(Duration.ofSeconds(1L << prop.getTimeBits()));
        // Whole years come from integer division of days by 365, ignoring leap days, so 3106 / 365
        // gives 8.
        long duration = Duration.between(epochTime, maxDateTime).toDays() / 365;
        // 2^seqBits values scaled by 2^boostPower. For example, seqBits 13 and boostPower 3 give
        // 8192 << 3 = 65536, logged as 6.5536.
        long concurrency = (1L << prop.getSeqBits()) << prop.getBoostPower();
        // Number of distinct worker IDs, 2^workerBits; workerBits 22 gives 4194304.
        long maxWorkerCount = 1L << prop.getWorkerBits();
        // Both counts are divided by 10000.0 because the message reports them in units of ten
        // thousand.
        log.info("ID生成器【uid-generator】准备中，可使用年限{}年，从{}至{}，并发量支持{}万每秒，支持的服务数量{}万",
                duration, epochTime.format(DatetimeUtil.FORMATTER_DATE), maxDateTime.format(DatetimeUtil.FORMATTER_DATE),
                concurrency / 10000.0, maxWorkerCount / 10000.0);
    }
}
