package com.dortera.cloudt.tenant;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dortera.cloudt.authorization.api.client.token.CommonAuthenticationToken;
import com.dortera.cloudt.context.redis.RedisWrapper;
import com.dortera.cloudt.context.threadpool.ThreadPoolHolder;
import com.dortera.cloudt.tenant.config.datasource.AbstractTenantDatasourceProvider;
import com.dortera.cloudt.tenant.config.support.TenantContextHolder;
import com.dortera.cloudt.tenant.config.support.transaction.TenantTransactionAspect;
import com.dortera.cloudt.tenant.rpc.consumer.TenantDatabaseRpcProvider;
import com.dortera.cloudt.tenant.util.export.DataBaseExport;
import com.dortera.cloudt.tenant.util.export.database.TableCreate;
import com.dortera.cloudt.tenant.util.export.database.mysql.MySqlExporter;
import com.dortera.cloudt.tenant.util.export.database.oracle.OracleExporter;
import com.dortera.yst.common.constant.TenantIsolateStrategy;
import com.dortera.yst.common.constant.TenantType;
import com.dortera.yst.common.exception.BusinessException;
import com.dortera.yst.core.annotation.TenantTransaction;
import com.dortera.yst.core.annotation.common.TenantIsolateType;
import com.dortera.yst.core.isolate.Isolatable;
import com.dortera.yst.core.provider.tenant.TenantDataIsolateProvider;
import com.dortera.yst.security.entity.GeneralUserDetails;
import com.dortera.yst.system.dto.SysTenantDTO;
import com.dortera.yst.system.vo.SysUserDTO;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javax.persistence.EntityManager;

import org.apache.dubbo.config.annotation.DubboReference;
import org.flywaydb.core.Flyway;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.cloud.stream.binder.test.InputDestination;
import org.springframework.cloud.stream.binder.test.OutputDestination;
import org.springframework.cloud.stream.binder.test.TestChannelBinderConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 租户客户端在应用中的各项功能; 租户数据来自租户服务(007), 测试租户在应用启动前写入sys_tenant
 */
@SpringBootTest(properties = {"dortera.tenant.client.tenant-domain=cloudt.test", "spring.cloud.function.definition=tenantEcho"})
@AutoConfigureMockMvc(addFilters = false)
@Import(TestChannelBinderConfiguration.class)
class TenantClientJobsTest {

    /** 默认schema(测试库), 租户schema为 默认schema_租户schema */
    static final String DB = System.getProperty("dortera.tenant.client.default-schema", "cloudt");
    // Schema names become DB + "_" + schema, e.g. cloudt_tct_a. The domain prefix plus
    // tenant-domain gives the host, e.g. tb.cloudt.test resolves B (9102).
    static final SysTenantDTO A = tenant(9101L, "tct_a", "ta");
    static final SysTenantDTO B = tenant(9102L, "tct_b", "tb");

    @Autowired
    MockMvc mockMvc;
    @Autowired
    JdbcTemplate jdbcTemplate;
    @Autowired
    EntityManager entityManager;
    @Autowired
    DemoService demoService;
    @Autowired
    TenantDataIsolateProvider tenantDataIsolateProvider;
    @Autowired
    @Qualifier(RedisWrapper.TENANT)
    RedisWrapper<Object, Object> tenantRedisWrapper;
    @Autowired
    Isolatable isolatable;
    @Autowired
    TestConfig testConfig;
    @Autowired
    TenantTransactionAspect tenantTransactionAspect;
    @Autowired
    InputDestination input;
    @Autowired
    OutputDestination output;

    // Runs before the Spring context starts. Dropping the tenant schemas makes startup migration
    // create them again, so tenantSchemasMigratedAtStartup really tests startup.
    @BeforeAll
    static void dropTestSchemas() throws Exception {
        // No database in the URL, so databases can be dropped and created.
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", ""); Statement s = c.createStatement()) {
            for (String schema : List.of("_tct_a", "_tct_b", "_tct_c")) {
                s.execute("DROP DATABASE IF EXISTS " + DB + schema);
            }
            s.execute("CREATE DATABASE IF NOT EXISTS " + DB);
            s.execute("CREATE TABLE IF NOT EXISTS " + DB + ".tenant_test_demo (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(64) NOT NULL)");
            // Emptied so the "not in the default schema" assertions are not tripped by rows from
            // earlier runs.
            s.execute("DELETE FROM " + DB + ".tenant_test_demo");
        }
        // 系统库脚本(应用启动时同样执行)建表后写入测试租户
        String url = "jdbc:mariadb://127.0.0.1:3306/" + DB;
        // Same script location as at startup. baselineOnMigrate allows running on a schema that
        // already has tables. sys_tenant must exist before the tenant rows are written.
        Flyway.configure().dataSource(url, "root", "").locations("classpath:db/sys").baselineOnMigrate(true).load().migrate();
        try (Connection c = DriverManager.getConnection(url, "root", ""); Statement s = c.createStatement()) {
            for (SysTenantDTO t : List.of(A, B)) {
                // INSERT IGNORE keeps reruns from failing on existing ids.
                s.execute("INSERT IGNORE INTO sys_tenant (id, tenant_code, tenant_name, sys_user_id, admin_account, tenant_type, enabled, tenant_isolation, schema_name, tenant_domain) "
                        + "VALUES (" + t.getId() + ", '" + t.getSchemaName() + "', '" + t.getTenantName() + "', 1, 'admin', 'COMMON', 1, 'SCHEMA', '" + t.getSchemaName() + "', '" + t.getTenantDomain() + "')");
            }
        }
    }

    @Test
    void tenantSchemasMigratedAtStartup() throws Exception {
        // Tenant tables may not exist yet when a test starts. awaitTenantSchemas waits up to 60 ×
        // 500 ms = 30 s.
        awaitTenantSchemas();
        assertThat(jdbcTemplate.queryForObject("select count(*) from " + DB + "_tct_a.flyway_schema_history where success = 1", Integer.class)).isPositive();
    }

    @Test
    void requestTenantFromUserHeaderAndDomain() throws Exception {
        // Tenant from the header, from the host subdomain, none at all, and an unknown id.
        mockMvc.perform(get("/tenant-test/current").header("X-Tenant-Id", "9101")).andExpect(content().string("9101"));
        mockMvc.perform(get("http://tb.cloudt.test/tenant-test/current")).andExpect(content().string("9102"));
        mockMvc.perform(get("/tenant-test/current")).andExpect(content().string("none"));
        // An unknown tenant id is refused with 403 instead of falling back to "none".
        mockMvc.perform(get("/tenant-test/current").header("X-Tenant-Id", "999")).andExpect(status().isForbidden());
        // 登录用户的租户优先
        SysUserDTO user = new SysUserDTO();
        user.setUsername("tenant-user");
        user.setSysTenantVO(A);
        // Set on the test thread, which MockMvc also uses. Cleared in finally so later tests do
        // not inherit the login.
        SecurityContextHolder.getContext().setAuthentication(new CommonAuthenticationToken(new TestingAuthenticationToken(user, null), new GeneralUserDetails(user), List.of()));
        try {
            // The user's tenant A (9101) wins over domain tb (9102).
            mockMvc.perform(get("http://tb.cloudt.test/tenant-test/current")).andExpect(content().string("9101"));
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    @Test
    void dataLandsInTheTenantSchema() throws Exception {
        awaitTenantSchemas();
        tenantDataIsolateProvider.byTenantDirectly(() -> save("in-a"), A);
        tenantDataIsolateProvider.byTenantDirectly(() -> save("in-b"), B);
        assertThat(names(DB + "_tct_a")).contains("in-a").doesNotContain("in-b");
        assertThat(names(DB + "_tct_b")).contains("in-b").doesNotContain("in-a");
        // Neither tenant's row may leak into the default schema.
        assertThat(names(DB)).doesNotContain("in-a", "in-b");
    }

    @Test
    void tenantTransactionFollowsIsolateType() throws Exception {
        awaitTenantSchemas();
        TenantContextHolder.setCurrentTenant(A);
        try {
            demoService.saveTenant("tx-tenant");
            // Uses the default schema even though tenant A is current.
            demoService.saveDefault("tx-default");
        } finally {
            TenantContextHolder.clearCurrentTenant();
        }
        assertThat(names(DB + "_tct_a")).contains("tx-tenant").doesNotContain("tx-default");
        assertThat(names(DB)).contains("tx-default").doesNotContain("tx-tenant");
        // Current tenant was cleared above, so tenantRequired must throw.
        assertThatThrownBy(() -> demoService.saveRequired("tx-none")).isInstanceOf(BusinessException.class);
    }

    @Test
    void tenantTransactionThroughInterfaceProxy() throws Exception {
        awaitTenantSchemas();
        TenantContextHolder.setCurrentTenant(A);
        try {
            // The annotation is placed on the class in one case and on the method in the other.
            // Both must be found when the proxy is built on the interface.
            for (TenantService target : List.of(new ClassLevelTenantService(), new MethodLevelTenantService())) {
                AspectJProxyFactory factory = new AspectJProxyFactory(target);
                factory.addAspect(tenantTransactionAspect);
                // Literal expected name containing A's id 9101.
                assertThat(factory.<TenantService>getProxy().transactionName()).isEqualTo("cloudt_tenant[9101]");
            }
        } finally {
            TenantContextHolder.clearCurrentTenant();
        }
    }

    @Test
    void failedSchemaSwitchReturnsTheConnection() throws Exception {
        awaitTenantSchemas();
        // Cast assumes the default data source is a Hikari pool.
        HikariDataSource pool = (HikariDataSource) AbstractTenantDatasourceProvider.getDefaultDataSource();
        int active = pool.getHikariPoolMXBean().getActiveConnections();
        // Tenant 9109 has no schema, so switching fails. The active count must return to its
        // baseline, which shows the connection was handed back despite the failure.
        SysTenantDTO noSchema = tenant(9109L, "tct_none", "tn");
        assertThatThrownBy(() -> tenantDataIsolateProvider.byTenantDirectly(() -> save("no-schema"), noSchema)).isInstanceOf(RuntimeException.class);
        assertThat(pool.getHikariPoolMXBean().getActiveConnections()).isEqualTo(active);
    }

    @Test
    void schemaCreateAndDropOverDubbo() {
        // A count of 1 means the schema was created with tenant_test_demo in it.
        assertThat(testConfig.databaseRpcProvider.schemaCreate("tct_c").getData()).isTrue();
        assertThat(tableCount(DB + "_tct_c")).isEqualTo(1);
        assertThat(testConfig.databaseRpcProvider.schemaDrop("tct_c").getData()).isTrue();
        assertThat(jdbcTemplate.queryForObject("select count(*) from information_schema.schemata where schema_name = ?", Integer.class, DB + "_tct_c")).isZero();
    }

    @Test
    void redisWrapperAndIsolateRunInTenantScope() throws Exception {
        // With null as tenant, no session tenant is set inside the call.
        assertThat(tenantRedisWrapper.apply(() -> TenantClient.getSessionTenant().getId(), 9101L)).isEqualTo(9101L);
        assertThat(tenantRedisWrapper.apply(TenantClient::getSessionTenant, null)).isNull();
        // 租户随线程池传递
        var pool = ThreadPoolHolder.createThreadPool("tenant-test-");
        // The ThreadPoolHolder pool must carry tenant B into the worker.
        assertThat(isolatable.apply(() -> CompletableFuture.supplyAsync(() -> TenantClient.getSessionTenant().getId(), pool).get(), B)).isEqualTo(9102L);
    }

    @Test
    void messagesCarryTheTenant() {
        // The current_tenant_id header sets the tenant for tenantEcho. receive returns null after
        // 5000 ms, which fails on getPayload.
        input.send(MessageBuilder.withPayload("hi").setHeader("current_tenant_id", 9101L).build());
        Message<byte[]> received = output.receive(5000);
        assertThat(new String(received.getPayload())).isEqualTo("9101");
        assertThat(received.getHeaders()).containsEntry("current_tenant_id", 9101L);
        // The tenant used for the message must not be left on this thread.
        assertThat(TenantContextHolder.getCurrentTenant()).isNull();
    }

    @Test
    void mySqlExporterExportsTableDdl() throws Exception {
        awaitTenantSchemas();
        DataBaseExport export = exportOf(DB + "_tct_a", "tenant_test_demo");
        // The expected index exists only in the migrated tenant table, not in the table created in
        // @BeforeAll.
        export.setTableCreate(TableCreate.CREATE_IF_NO_EXISTS);
        List<String> ddl = new ArrayList<>();
        new MySqlExporter(export).export(ddl::add);
        assertThat(ddl).singleElement().asString().contains("CREATE TABLE IF NOT EXISTS `tenant_test_demo`",
                "`name`    varchar(64)    NOT NULL", "PRIMARY KEY (`id`)", "KEY `idx_tenant_test_demo_name` (`name`)");
    }

    @Test
    void exportersWriteTypesDefaultsAndNames() throws Exception {
        // The columns cover a decimal default, a string default, a nullable column, TINYINT(1) and
        // BINARY. The expected text for each is below.
        jdbcTemplate.execute("CREATE DATABASE IF NOT EXISTS " + DB + "_export");
        jdbcTemplate.execute("CREATE OR REPLACE TABLE " + DB + "_export.export_demo (id BIGINT PRIMARY KEY, amount DECIMAL(10,2) NOT NULL DEFAULT 0, "
                + "code VARCHAR(8) NOT NULL DEFAULT 'x', note VARCHAR(8), flag TINYINT(1), hash BINARY(16), KEY idx_export_demo_code (code))");
        DataBaseExport export = exportOf(DB + "_export", "export_demo");
        List<String> ddl = new ArrayList<>();
        new MySqlExporter(export).export(ddl::add);
        assertThat(ddl).singleElement().asString().contains("`amount`    decimal(10,2)    NOT NULL DEFAULT '0.00' ",
                "`code`    varchar(8)    NOT NULL DEFAULT 'x' ", "`note`    varchar(8)    DEFAULT NULL ", "`flag`    boolean    DEFAULT NULL ");
        // 导出结束后连接池已关闭
        for (int i = 0; i < 20 && connections("cloudt_export") > 0; i++) {
            Thread.sleep(100);
        }
        assertThat(connections("cloudt_export")).isZero();

        // Reuses the same export for Oracle. Defaults are quoted twice ('0.00' becomes ''0.00'')
        // and no NULL may end up quoted.
        export.setTableNameSensitive(true);
        export.setColumnNameSensitive(true);
        export.setTableCreate(TableCreate.DROP_BEFORE_CREATE);
        ddl.clear();
        new OracleExporter(export).export(ddl::add);
        assertThat(ddl).singleElement().asString().contains("table_num number(8);", "table_name = 'EXPORT_DEMO'", "hash    RAW(16) ",
                "amount    NUMBER(10, 2) DEFAULT ''0.00'' NOT NULL ", "ALTER TABLE export_demo ADD CONSTRAINT \"pk_export_demo\" PRIMARY KEY (id)",
                "\"idx_export_demo_code\" on export_demo (code ASC)").doesNotContain("NULL''");
        // Skipped if an assertion fails. CREATE OR REPLACE resets the table on the next run.
        jdbcTemplate.execute("DROP DATABASE " + DB + "_export");
    }

    /** 以只读账号导出指定库的表 */
    private DataBaseExport exportOf(String database, String table) {
        // Export uses its own SELECT-only account, whose open sessions connections() counts. IF
        // NOT EXISTS and the repeatable GRANT let reruns pass.
        jdbcTemplate.execute("CREATE USER IF NOT EXISTS 'cloudt_export'@'%' IDENTIFIED BY 'export'");
        jdbcTemplate.execute("GRANT SELECT ON " + database + ".* TO 'cloudt_export'@'%'");
        DataBaseExport export = new DataBaseExport();
        export.setJdbcUrl("jdbc:mariadb://127.0.0.1:3306/" + database);
        export.setUsername("cloudt_export");
        export.setPassword("export");
        export.setDriverClassName("org.mariadb.jdbc.Driver");
        export.setTables(new String[]{table});
        return export;
    }

    // Returns Object to fit the byTenantDirectly callback. The row goes to whichever schema the
    // current tenant selects.
    private Object save(String name) {
        entityManager.persist(new TenantTestDemo(name));
        return null;
    }

    private List<String> names(String schema) {
        return jdbcTemplate.queryForList("select name from " + schema + ".tenant_test_demo", String.class);
    }

    private int connections(String user) {
        // Counts open sessions for the user, so connections the pool leaves open show up.
        return jdbcTemplate.queryForObject("select count(*) from information_schema.processlist where user = ?", Integer.class, user);
    }

    private int tableCount(String schema) {
        return jdbcTemplate.queryForObject("select count(*) from information_schema.tables where table_schema = ? and table_name = 'tenant_test_demo'",
                Integer.class, schema);
    }

    private void awaitTenantSchemas() throws InterruptedException {
        for (int i = 0; i < 60 && tableCount(DB + "_tct_a") + tableCount(DB + "_tct_b") < 2; i++) {
            Thread.sleep(500);
        }
        assertThat(tableCount(DB + "_tct_a") + tableCount(DB + "_tct_b")).isEqualTo(2);
    }

    // Tenant name equals the schema. The domain is only the host prefix.
    static SysTenantDTO tenant(Long id, String schema, String domain) {
        SysTenantDTO tenant = new SysTenantDTO();
        tenant.setId(id);
        tenant.setTenantName(schema);
        tenant.setSchemaName(schema);
        tenant.setTenantDomain(domain);
        tenant.setType(TenantType.COMMON);
        tenant.setIsolationStrategy(TenantIsolateStrategy.SCHEMA);
        return tenant;
    }

    // Registered as a bean in TestConfig so the @TenantTransaction advice applies to its calls.
    public static class DemoService {
        @Autowired
        EntityManager entityManager;

        @TenantTransaction
        public void saveTenant(String name) {
            entityManager.persist(new TenantTestDemo(name));
        }

        @TenantTransaction(isolateType = TenantIsolateType.DEFAULT)
        public void saveDefault(String name) {
            entityManager.persist(new TenantTestDemo(name));
        }

        @TenantTransaction(tenantRequired = true)
        public void saveRequired(String name) {
            entityManager.persist(new TenantTestDemo(name));
        }
    }

    interface TenantService {
        String transactionName();
    }

    @TenantTransaction
    static class ClassLevelTenantService implements TenantService {
        @Override
        public String transactionName() {
            return TransactionSynchronizationManager.getCurrentTransactionName();
        }
    }

    static class MethodLevelTenantService implements TenantService {
        @Override
        @TenantTransaction
        public String transactionName() {
            return TransactionSynchronizationManager.getCurrentTransactionName();
        }
    }

    @RestController
    static class TenantTestController {
        @GetMapping("/tenant-test/current")
        String current() {
            // "none" when no tenant was resolved, as the no-header request expects.
            SysTenantDTO tenant = TenantClient.getCurrentTenant();
            return tenant == null ? "none" : String.valueOf(tenant.getId());
        }
    }

    @TestConfiguration
    @EntityScan(basePackageClasses = TenantTestDemo.class)
    static class TestConfig {
        @DubboReference
        TenantDatabaseRpcProvider databaseRpcProvider;

        @Bean
        DemoService demoService() {
            return new DemoService();
        }

        @Bean
        TenantTestController tenantTestController() {
            return new TenantTestController();
        }

        @Bean
        Function<String, Message<String>> tenantEcho() {
            // The tenant is dereferenced directly, so a message without a tenant header fails
            // here.
            return payload -> MessageBuilder.withPayload(String.valueOf(TenantClient.getCurrentTenant().getId())).build();
        }
    }
}
