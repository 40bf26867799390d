package com.dortera.cloudt.context;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.nacos.api.naming.pojo.Instance;
import com.dortera.cloudt.CloudtApplication;
import com.dortera.cloudt.context.dubbo.DubboNacosHolder;
import com.dortera.cloudt.context.spi.support.ProviderInstanceHolder;
import com.dortera.cloudt.context.support.CloudtApplicationRunListener;
import com.dortera.cloudt.context.threadpool.ThreadPoolHolder;
import com.dortera.cloudt.context.threadpool.support.ContextTransfer;
import com.dortera.cloudt.context.transaction.TransactionAutoConfiguration;
import com.dortera.cloudt.tenant.rpc.consumer.TenantDatabaseRpcProvider;
import com.dortera.yst.common.annotation.context.spi.Spi;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.aop.AopAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cache.CacheManager;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 上下文库在应用中的各项功能
 */
@SpringBootTest
class ContextJobsTest {

    /**
     * Test-only context value. The ContextTransfer bean below reads and writes it, so the
     * thread-pool test can check that a value set on the caller thread reaches the worker.
     */
    static final ThreadLocal<String> CONTEXT = new ThreadLocal<>();

    @Autowired
    ApplicationContext applicationContext;
    @Autowired
    RedisTemplate<String, Object> redisTemplate;
    @Autowired
    StringRedisTemplate stringRedisTemplate;
    @Autowired
    CacheManager cacheManager;
    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * Needs the full application context. READY is read by reflection because it has no accessor.
     */
    @Test
    void startupListenersAndContextHolder() {
        // 启动信息每个JVM只打印一次：标识已置位
        assertThat((AtomicBoolean) ReflectionTestUtils.getField(CloudtApplicationRunListener.class, "READY")).isTrue();
        assertThat(SpringContextHolder.getBean(CacheManager.class)).isSameAs(cacheManager);
        assertThat(SpringContextHolder.getApplicationName()).isEqualTo("cloudt");
        // The third argument is the fallback when the property is missing, so a missing
        // server.port gives 0 and the test fails rather than passes.
        assertThat(SpringContextHolder.getProperty("server.port", Integer.class, 0)).isEqualTo(8080);
        // 启动监听器设置的bean名称生成器：全限定类名
        assertThat(applicationContext.getBeanNamesForType(CloudtApplication.class)).contains(CloudtApplication.class.getName());
    }

    /**
     * Values are written with the bare key but stored under the "cloudt:" prefix.
     * StringRedisTemplate checks the raw stored key. Keys are removed at the end because Redis
     * data outlives the test.
     */
    @Test
    void redisKeysAndCacheCarryThePrefix() {
        redisTemplate.opsForValue().set("ctx-test", "v");
        assertThat(stringRedisTemplate.hasKey("cloudt:ctx-test")).isTrue();
        assertThat(redisTemplate.opsForValue().get("ctx-test")).isEqualTo("v");
        redisTemplate.delete("ctx-test");

        cacheManager.getCache("ctxCache").put("k", "v");
        assertThat(stringRedisTemplate.keys("cloudt:ctxCache*")).isNotEmpty();
        assertThat(cacheManager.getCache("ctxCache").get("k").get()).isEqualTo("v");
        cacheManager.getCache("ctxCache").clear();
    }

    @Test
    void sysSchemaIsMigratedByFlyway() {
        // Only completed migrations have success = 1, so a failed script does not count.
        Integer applied = jdbcTemplate.queryForObject("select count(*) from flyway_schema_history where success = 1", Integer.class);
        assertThat(applied).isPositive();
    }

    @Test
    void threadPoolTransfersContext() throws Exception {
        // Must be a ThreadPoolHolder pool. The test expects the worker to see CONTEXT, which this
        // test's own code never sets on that thread.
        ThreadPoolExecutor executor = ThreadPoolHolder.createThreadPool("ctx-test-");
        CONTEXT.set("tenant-1");
        try {
            // Bounded wait, so a stuck pool fails the test instead of blocking it.
            String seen = CompletableFuture.supplyAsync(() -> Thread.currentThread().getName() + "|" + CONTEXT.get(), executor)
                    .get(10, TimeUnit.SECONDS);
            assertThat(seen).startsWith("ctx-test-").endsWith("|tenant-1");
        } finally {
            // Cleared in finally so the value does not leak into later tests that run on this
            // thread.
            CONTEXT.remove();
        }
    }

    @Test
    void spiProvidersLoadedOrderedAndAutowired() {
        // With true, the test expects HighDemoSpi (@Order(10)) ahead of LowDemoSpi (@Order(1)).
        // Each instance must also have its @Autowired field filled.
        List<DemoSpi> providers = ProviderInstanceHolder.loadProviderInstances(DemoSpi.class, true);
        assertThat(providers).extracting(DemoSpi::name).containsExactly("high", "low");
        assertThat(providers).allMatch(p -> p.cacheManager() != null);
        // @Spi(primary)指定的实现
        assertThat(ProviderInstanceHolder.loadProviderInstance(DemoSpi.class, false)).get().extracting(DemoSpi::name).isEqualTo("low");
    }

    @Test
    void transactionAdviceByMethodPrefix() {
        // A separate context with only these auto-configurations, so the transaction advice is
        // tested apart from the main application. The pointcut limits the advice to DemoService.
        // The datasource URL is copied so both contexts use the same database.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(DataSourceAutoConfiguration.class, DataSourceTransactionManagerAutoConfiguration.class,
                        AopAutoConfiguration.class, TransactionAutoConfiguration.class))
                .withPropertyValues("dortera.transaction.enable=true", "dortera.transaction.pointcut=* com.dortera.cloudt.context.ContextJobsTest.DemoService.*(..)",
                        "spring.datasource.url=" + SpringContextHolder.getProperty("spring.datasource.url"), "spring.datasource.username=root")
                .withBean(DemoService.class)
                .run(context -> {
                    DemoService service = context.getBean(DemoService.class);
                    assertThat(service.saveDemo()).isTrue();
                    // save* methods run in a transaction. query* methods do not open one
                    // themselves but join one that is already active.
                    assertThat(service.queryDemo()).isFalse();
                    // 事务中调用查询方法：加入该事务
                    assertThat(new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).<Boolean>execute(status -> service.queryDemo())).isTrue();
                });
    }

    @Test
    void dubboNacosHolderKeepsOneClientAndOneReferencePerInstance() throws Exception {
        assertThat(DubboNacosHolder.getNacosNamingServiceWrapper()).isSameAs(DubboNacosHolder.getNacosNamingServiceWrapper());
        // get(0) needs at least one registered provider instance. An empty result throws instead
        // of failing the assertion.
        Instance instance = DubboNacosHolder.queryNacosInstance(DubboNacosHolder.buildServiceName("providers", TenantDatabaseRpcProvider.class, null), null).get(0);
        assertThat(DubboNacosHolder.getInstanceOfSpecial(TenantDatabaseRpcProvider.class, null, instance))
                .isSameAs(DubboNacosHolder.getInstanceOfSpecial(TenantDatabaseRpcProvider.class, null, instance));
    }

    /**
     * Each method reports whether a real transaction is active, which shows what the advice did
     * for that method name.
     */
    public static class DemoService {
        public boolean saveDemo() {
            return TransactionSynchronizationManager.isActualTransactionActive();
        }

        public boolean queryDemo() {
            return TransactionSynchronizationManager.isActualTransactionActive();
        }
    }

    /**
     * Binary class name with '$' for the nested class. Renaming or moving LowDemoSpi means this
     * string must change too.
     */
    @Spi(primary = "com.dortera.cloudt.context.ContextJobsTest$LowDemoSpi")
    public interface DemoSpi {
        String name();

        CacheManager cacheManager();
    }

    @Order(10)
    public static class HighDemoSpi implements DemoSpi {
        @Autowired
        CacheManager cacheManager;

        public String name() {
            return "high";
        }

        public CacheManager cacheManager() {
            return cacheManager;
        }
    }

    @Order(1)
    public static class LowDemoSpi extends HighDemoSpi {
        @Override
        public String name() {
            return "low";
        }
    }

    /**
     * Supplies CONTEXT to the pool's context transfer. threadPoolTransfersContext depends on this
     * bean being registered.
     */
    @TestConfiguration
    static class ContextTransferConfig {
        @Bean
        ContextTransfer<String> demoContextTransfer() {
            return new ContextTransfer<>() {
                public String getContext() {
                    return CONTEXT.get();
                }

                public void setContext(String context) {
                    CONTEXT.set(context);
                }

                public void clearContext() {
                    CONTEXT.remove();
                }
            };
        }
    }
}
