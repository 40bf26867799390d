package com.dortera.cloudt.context.id;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortera.cloudt.context.id.config.CloudtIdGeneratorAutoConfiguration;
import com.dortera.cloudt.context.id.config.IdProperties;
import com.dortera.cloudt.context.id.provider.CloudtIdCreator;
import com.dortera.cloudt.context.id.provider.snowflake.assigner.ManualSnowflakeWorkerAssigner;
import com.dortera.cloudt.context.id.provider.uidgenerator.UidGenerator;
import com.dortera.cloudt.context.util.DatetimeUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;

/**
 * ID生成：雪花算法与uid-generator，各自手工、Redis、数据库分配worker
 */
class CloudtIdGeneratorTest {

    static final String URL = "jdbc:mariadb://127.0.0.1:3306/test";
    /**
     * Heartbeat every 200ms; manual ids use dataCenterId 1 and workerId 2, which the MANUAL cases
     * expect.
     */
    static final ApplicationContextRunner RUNNER = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(DataSourceAutoConfiguration.class, RedisAutoConfiguration.class,
                    CloudtIdGeneratorAutoConfiguration.class))
            .withPropertyValues("spring.application.name=id-test", "spring.datasource.url=" + URL, "spring.datasource.username=root",
                    "dortera.cloudt.id.heart-beat=200ms", "dortera.cloudt.id.snowflake.data-center-id=1", "dortera.cloudt.id.snowflake.worker-id=2");

    @BeforeAll
    static void createTableFromFlywayScript() throws Exception {
        JdbcTemplate jdbc = new JdbcTemplate(new SimpleDriverDataSource(new org.mariadb.jdbc.Driver(), URL, "root", ""));
        jdbc.execute("drop table if exists sys_id_generator");
        // The relative path to the migration script resolves only when tests run from the context
        // module directory.
        jdbc.execute(Files.readString(Path.of("../app/src/main/resources/db/sys/V1_0_1__sys_id_generator.sql")));
    }

    /**
     * 第二个实例在第一个存活时启动（Redis存活1s，靠心跳续期），分到不同的worker；都关闭后释放，新实例又分到第一个的worker
     */
    @ParameterizedTest
    @CsvSource({"MANUAL,20m", "REDIS,1s", "DATABASE,20m"})
    void snowflakeIds(String assigner, String alive) {
        // REDIS keeps a worker for 1s, so only the 200ms heartbeat keeps the first instance's
        // claim alive; the other assigners use 20m.
        ApplicationContextRunner runner = RUNNER.withPropertyValues("dortera.cloudt.id.assigner-type=" + assigner, "dortera.cloudt.id.alive=" + alive);
        long[] firstWorker = new long[1];
        runner.run(first -> {
            // Waits past the 1s Redis lifetime, so the second instance meets a claim that survived
            // only through renewal.
            Thread.sleep(1500);
            // worker-id=3 is what gives the MANUAL case its second, different worker.
            runner.withPropertyValues("dortera.cloudt.id.snowflake.worker-id=3").run(second -> {
                // 10,000 ids from one generator must be strictly increasing: sorted and without
                // duplicates.
                List<Long> ids = Stream.generate(first.getBean(CloudtIdCreator.class)::create).limit(10_000).toList();
                assertThat(ids).isSorted().doesNotHaveDuplicates();
                // A one-element array carries the worker out of the lambda for the check after
                // both instances close.
                firstWorker[0] = worker(ids.get(0));
                assertThat(worker(second.getBean(CloudtIdCreator.class).create())).isNotEqualTo(firstWorker[0]);
            });
        });
        // Runs after both instances have closed: the released worker is handed out again (for
        // MANUAL, simply worker-id 2 again).
        runner.run(third -> assertThat(worker(third.getBean(CloudtIdCreator.class).create())).isEqualTo(firstWorker[0]));
    }

    @ParameterizedTest
    @ValueSource(strings = {"MANUAL", "REDIS", "DATABASE"})
    void uidIds(String assigner) {
        ApplicationContextRunner runner = RUNNER.withPropertyValues("dortera.cloudt.id.gen-type=uid-generator", "dortera.cloudt.id.assigner-type=" + assigner);
        runner.run(first -> runner.withPropertyValues("dortera.cloudt.id.snowflake.worker-id=3").run(second -> {
            LocalDateTime now = LocalDateTime.now();
            // 超过RingBuffer大小，经过异步填充
            List<Long> ids = Stream.generate(first.getBean(CloudtIdCreator.class)::create).limit(100_000).toList();
            assertThat(ids).isSorted().doesNotHaveDuplicates();
            Map<String, String> parsed = parse(first, ids.get(0));
            assertThat(parsed).containsEntry("UID", ids.get(0).toString()).containsEntry("sequence", "0");
            // The first id's timestamp may be at most 2s before the start and up to 20s ahead of
            // it.
            assertThat(LocalDateTime.parse(parsed.get("timestamp"), DatetimeUtil.FORMATTER_DATETIME)).isBetween(now.minusSeconds(2), now.plusSeconds(20));
            // The last of 100,000 ids still carries the first id's worker.
            assertThat(parse(first, ids.get(99_999))).containsEntry("workerId", parsed.get("workerId"));
            assertThat(parse(second, second.getBean(CloudtIdCreator.class).create()).get("workerId")).isNotEqualTo(parsed.get("workerId"));
            if ("MANUAL".equals(assigner)) {
                // MANUAL uses the configured worker-id 2 unchanged.
                assertThat(parsed).containsEntry("workerId", "2");
            }
        }));
    }

    @Test
    void manualWorkerIdOutOfRangeIsRefused() {
        // An out-of-range worker-id fails startup: snowflake allows 1~31, uid-generator 0~1048575
        // (2^20 − 1).
        RUNNER.withPropertyValues("dortera.cloudt.id.snowflake.worker-id=-1")
                .run(context -> assertThat(context).getFailure().hasRootCauseMessage("workerId取值范围为1~31"));
        RUNNER.withPropertyValues("dortera.cloudt.id.gen-type=UID_GENERATOR", "dortera.cloudt.id.snowflake.worker-id=-1")
                .run(context -> assertThat(context).getFailure().hasRootCauseMessage("workerId取值范围为0~1048575"));
    }

    /**
     * 两个线程同时分配worker，后到的线程先拿到锁（此处由当前线程持锁）时也得到worker
     */
    @Test
    void concurrentAssignBothGetTheWorker() throws Exception {
        IdProperties properties = new IdProperties();
        properties.getSnowflake().setDataCenterId(1L);
        properties.getSnowflake().setWorkerId(2L);
        ManualSnowflakeWorkerAssigner assigner = new ManualSnowflakeWorkerAssigner(properties);
        Thread first = new Thread(assigner::assign);
        // Relies on assign synchronizing on the superclass's Class object; otherwise first never
        // blocks and the loop below never ends. Holding that lock lets the current thread reenter
        // assign ahead of first.
        synchronized (ManualSnowflakeWorkerAssigner.class.getSuperclass()) {
            first.start();
            while (first.getState() != Thread.State.BLOCKED) {
                Thread.sleep(10);
            }
            assertThat(assigner.assign()).isNotNull();
        }
        // Waits for first, which can assign only once the lock above is released.
        first.join();
    }

    /**
     * 雪花ID中的dataCenterId+workerId
     */
    static long worker(long id) {
        // Drops the 12 sequence bits and keeps the next 10. With dataCenterId above workerId, 1
        // and 2 give (1 << 5) | 2 = 34.
        return (id >> 12) & 0x3FF;
    }

    static Map<String, String> parse(org.springframework.context.ApplicationContext context, long uid) throws Exception {
        // parseUID returns JSON whose fields (UID, timestamp, workerId, sequence) are read here as
        // strings.
        return new ObjectMapper().readValue(context.getBean(UidGenerator.class).parseUID(uid), new TypeReference<>() {
        });
    }
}
