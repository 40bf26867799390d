package com.dortera.cloudt.tenant;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

import com.dortera.cloudt.tenant.rpc.consumer.TenantDatabaseRpcProvider;
import com.dortera.cloudt.tenant.service.SysTenantService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * 租户数据库创建：租户服务经Nacos找到租户客户端，通过Dubbo调用schemaCreate/schemaDrop，以系统管理员身份调用接口
 */
@SpringBootTest(properties = "dortera.tenant.auto-sync-db=true")
@AutoConfigureMockMvc
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TenantDbMigrateJobsTest {

    /**
     * Run suffix: milliseconds mod 100000000, so at most 8 digits with leading zeros dropped
     * (1700000012345 gives "12345"). It keeps codes, schemas and phone numbers apart from earlier
     * runs.
     */
    static final String RUN = String.valueOf(System.currentTimeMillis() % 100000000);
    static final String PATH = "/sys/sysTenant/dbMigrate/";

    @Autowired
    MockMvc mockMvc;
    @Autowired
    ObjectMapper objectMapper;
    @Autowired
    JdbcTemplate jdbcTemplate;
    @Autowired
    SysTenantService sysTenantService;
    @Autowired
    TenantDatabaseRpcProvider tenantDatabaseRpcProvider;

    /**
     * Tenant schemas are created in the database as this value plus "_" plus the schema name, as
     * tables() queries.
     */
    @Value("${dortera.tenant.client.default-schema}")
    String defaultSchema;
    String token;
    final List<Long> tenants = new ArrayList<>();

    @BeforeAll
    void login() throws Exception {
        // Logs in once as the system admin. PER_CLASS lets this @BeforeAll be an instance method
        // that sets token.
        String body = mockMvc.perform(post("/oauth/login").param("login_type", "password").param("username", "admin")
                .param("password", "password").param("terminal", "BACKEND").param("captcha_needed", "false"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        token = objectMapper.readTree(body).at("/data/access_token").asText();
    }

    @AfterAll
    void removeTenants() {
        // Tenant rows go first, then both schemas that create("a") and create("b") used.
        sysTenantService.deleteBatch(tenants);
        List.of("a", "b").forEach(s -> tenantDatabaseRpcProvider.schemaDrop("m" + RUN + s));
    }

    @Test
    void createWithAutoSyncCreatesTablesAndStartIsRefused() throws Exception {
        // With auto-sync-db=true, creating the tenant runs the migration at once, so one
        // successful record for "cloudt" exists without a start call.
        long id = create("a");
        JsonNode record = call(HttpMethod.GET, PATH + id + "/record").get("data");
        assertThat(record).hasSize(1);
        assertThat(record.get(0).get("appCode").asText()).isEqualTo("cloudt");
        assertThat(record.get(0).get("migrateSuccess").asBoolean()).isTrue();
        assertThat(tables("a")).isPositive();
        assertThat(call(HttpMethod.POST, PATH + id + "/start").get("msg").asText()).isEqualTo("数据库已初始化");
    }

    @Test
    void deleteDropsTablesThenStartAndRetryCreateThemAgain() throws Exception {
        long id = create("b");
        // The record id is kept because retry is addressed by record id, while record, start and
        // delete take the tenant id.
        long recordId = call(HttpMethod.GET, PATH + id + "/record").at("/data/0/id").asLong();
        delete(id);
        assertThat(call(HttpMethod.POST, PATH + id + "/start").get("success").asBoolean()).isTrue();
        assertThat(call(HttpMethod.GET, PATH + id + "/record").at("/data/0/migrateSuccess").asBoolean()).isTrue();
        assertThat(tables("b")).isPositive();
        assertThat(initialized(id)).isTrue();

        delete(id);
        // Retry reruns the same record after a second delete, so there is still exactly one record
        // afterwards.
        assertThat(call(HttpMethod.POST, PATH + recordId + "/retry").get("success").asBoolean()).isTrue();
        JsonNode record = call(HttpMethod.GET, PATH + id + "/record").get("data");
        assertThat(record).hasSize(1);
        assertThat(record.get(0).get("migrateSuccess").asBoolean()).isTrue();
        assertThat(tables("b")).isPositive();
        assertThat(initialized(id)).isTrue();

        // 记录的应用不在线时重试失败
        jdbcTemplate.update("update sys_tenant_db_migrate set app_code = 'offline' where id = ?", recordId);
        // With app_code pointing to an offline app, retry fails and the reason is written to the
        // record.
        assertThat(call(HttpMethod.POST, PATH + recordId + "/retry").get("msg").asText()).isEqualTo("操作失败");
        assertThat(call(HttpMethod.GET, PATH + id + "/record").at("/data/0/failReason").asText()).isEqualTo("指定的应用服务不在线");
    }

    /** 删除租户数据库（异步），等待表被删除且记录标为已删除 */
    private void delete(long id) throws Exception {
        assertThat(call(HttpMethod.DELETE, PATH + id + "/delete").get("success").asBoolean()).isTrue();
        // Deletion is asynchronous. This polls up to 100 times at 100 ms (10 s) for the record to
        // be marked deleted.
        for (int i = 0; i < 100 && !"已删除".equals(call(HttpMethod.GET, PATH + id + "/record").at("/data/0/failReason").asText()); i++) {
            Thread.sleep(100);
        }
        assertThat(call(HttpMethod.GET, PATH + id + "/record").at("/data/0/migrateSuccess").asBoolean()).isFalse();
        // Always checks schema "b", so only the second test may call this.
        assertThat(tables("b")).isZero();
        // db_initialized is cleared separately from the record, so it gets its own wait of up to
        // 50 × 100 ms (5 s).
        for (int i = 0; i < 50 && initialized(id); i++) {
            Thread.sleep(100);
        }
        assertThat(initialized(id)).isFalse();
    }

    private long create(String suffix) throws Exception {
        String code = "m" + RUN + suffix;
        // schemaName equals the code. The phone ends in 0 for "a" and 1 for "b", so the two
        // tenants never share a number.
        JsonNode res = call(HttpMethod.POST, "/sys/sysTenant/createOne", Map.of("tenantCode", code, "tenantName", "租户" + code,
                "adminAccount", "adm" + code, "contactNumber", "15" + RUN + (suffix.charAt(0) - 'a'), "schemaName", code,
                "enabled", true, "industry", "IT", "customer", "ENTERPRISE"));
        assertThat(res.get("success").asBoolean()).isTrue();
        // Recorded before returning so @AfterAll removes the tenant even if a later assertion
        // fails.
        tenants.add(res.get("data").asLong());
        return res.get("data").asLong();
    }

    private int tables(String suffix) {
        return jdbcTemplate.queryForObject("select count(*) from information_schema.tables where table_schema = ?",
                Integer.class, defaultSchema + "_m" + RUN + suffix);
    }

    private boolean initialized(long id) {
        // A NULL column comes back as null and unboxing it throws NullPointerException.
        return jdbcTemplate.queryForObject("select db_initialized from sys_tenant where id = ?", Boolean.class, id);
    }

    private JsonNode call(HttpMethod method, String uri) throws Exception {
        return call(method, uri, null);
    }

    private JsonNode call(HttpMethod method, String uri, Object body) throws Exception {
        MockHttpServletRequestBuilder req = request(method, uri).header("Authorization", "Bearer " + token);
        if (body != null) {
            req.contentType(MediaType.APPLICATION_JSON).content(objectMapper.writeValueAsString(body));
        }
        // Bodies are read as UTF-8 because messages are asserted as Chinese text.
        return objectMapper.readTree(mockMvc.perform(req).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }
}
