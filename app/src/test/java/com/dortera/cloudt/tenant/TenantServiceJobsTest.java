package com.dortera.cloudt.tenant;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

import com.dortera.cloudt.authorization.api.client.util.JwtUtil;
import com.dortera.cloudt.tenant.rpc.TenantRpcProvider;
import com.dortera.cloudt.tenant.rpc.consumer.TenantDatabaseRpcProvider;
import com.dortera.cloudt.tenant.service.SysTenantService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.dubbo.config.annotation.DubboReference;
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
 * 租户服务的各项功能，以系统管理员身份调用接口
 */
@SpringBootTest(properties = "dortera.tenant.admin-password=" + TenantServiceJobsTest.ADMIN_PASSWORD)
@AutoConfigureMockMvc
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TenantServiceJobsTest {

    /** 本次运行的后缀，使编码、账号、手机号、schema不与之前的运行重复 */
    static final String RUN = String.valueOf(System.currentTimeMillis() % 100000000);
    /** 租户管理员的初始密码（配置项） */
    static final String ADMIN_PASSWORD = "Tenant-admin-1";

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
     * Injected as a Dubbo consumer, so these calls go over RPC, not through the local bean.
     */
    @DubboReference
    TenantRpcProvider tenantRpcProvider;

    @Value("${dortera.tenant.client.default-schema}")
    String defaultSchema;
    String token;
    final List<String> schemas = new ArrayList<>();
    final List<Long> tenants = new ArrayList<>();
    /**
     * Counter for create() phone numbers, so each tenant in a run gets a different two-digit tail.
     */
    final AtomicInteger seq = new AtomicInteger();

    @BeforeAll
    void login() throws Exception {
        token = login("admin", "password", null);
    }

    @AfterAll
    void removeTenants() {
        sysTenantService.deleteBatch(tenants);
        schemas.forEach(tenantDatabaseRpcProvider::schemaDrop);
    }

    @Test
    void createTenantWithItsAdminAndRefuseDuplicates() throws Exception {
        String code = "c" + RUN + "a";
        JsonNode res = call(HttpMethod.POST, "/sys/sysTenant/createOne", tenant(code, "13" + RUN + "1"));
        assertThat(res.get("success").asBoolean()).isTrue();
        long id = res.get("data").asLong();
        tenants.add(id);
        // Joins prove that the admin user was created, linked as the tenant's owner and bound to
        // the tenant.
        Map<String, Object> row = jdbcTemplate.queryForMap("select t.tenant_type, u.username, u.first_name, tu.sys_tenant_id "
                + "from sys_tenant t join sys_user u on u.id = t.sys_user_id join sys_tenant_user tu on tu.sys_user_id = u.id where t.id = ?", id);
        assertThat(row).containsEntry("tenant_type", "COMMON").containsEntry("username", "adm" + code)
                .containsEntry("first_name", "租户" + code + "管理员").containsEntry("sys_tenant_id", id);
        // 租户管理员在租户下登录，登录时加载其租户
        assertThat(JwtUtil.decode(login("adm" + code, ADMIN_PASSWORD, id))).containsEntry("yst_ti", id);

        // Each step clears the previous clash so the next check is the one hit: code, admin
        // account, phone, then schema.
        Map<String, Object> dup = tenant(code, "13" + RUN + "2");
        assertThat(msg(dup)).contains("租户编码已存在");
        dup.put("tenantCode", code + "x");
        assertThat(msg(dup)).contains("管理员账号已存在");
        dup.put("adminAccount", "adm" + code + "x");
        dup.put("contactNumber", "13" + RUN + "1");
        assertThat(msg(dup)).contains("手机号已存在");
        dup.put("contactNumber", "13" + RUN + "2");
        // Differs from tenant()'s "s" prefix only in case, yet counts as a duplicate.
        dup.put("schemaName", "S" + code);
        assertThat(msg(dup)).contains("schema名称已存在");
    }

    @Test
    void updateRefusesSchemaChangeOnceInitialised() throws Exception {
        long id = create("u");
        // The update body needs all fields. The admin's first name follows the tenant name.
        Map<String, Object> update = tenant("c" + RUN + "u", "13" + RUN + "3");
        update.put("id", id);
        update.put("tenantName", "改名" + RUN);
        assertThat(call(HttpMethod.PUT, "/sys/sysTenant/update", update).get("success").asBoolean()).isTrue();
        assertThat(jdbcTemplate.queryForObject("select u.first_name from sys_tenant t join sys_user u on u.id = t.sys_user_id where t.id = ?",
                String.class, id)).isEqualTo("改名" + RUN + "管理员");
        // 自定义域名规范化后检查重复并保存
        update.put("customDomain", "HTTPS://U" + RUN + ".Example.com/");
        assertThat(call(HttpMethod.PUT, "/sys/sysTenant/update", update).get("success").asBoolean()).isTrue();
        assertThat(jdbcTemplate.queryForObject("select custom_domain from sys_tenant where id = ?", String.class, id)).isEqualTo("u" + RUN + ".example.com");
        Map<String, Object> other = tenant("c" + RUN + "u2", "13" + RUN + "4");
        other.put("id", create("u2"));
        // A different scheme and case still clash after normalising.
        other.put("customDomain", "http://u" + RUN + ".example.com");
        assertThat(call(HttpMethod.PUT, "/sys/sysTenant/update", other).get("msg").asText()).contains("自定义域名已存在");
        // Sets the flag directly without running a migration, to reach the schema-lock branch.
        sysTenantService.updateDbInitialized(id, true);
        update.put("schemaName", "other" + RUN);
        assertThat(call(HttpMethod.PUT, "/sys/sysTenant/update", update).get("msg").asText()).contains("数据库已初始化，不可修改schema");
    }

    @Test
    void detailSearchAndApiQueries() throws Exception {
        long id = create("q1");
        create("q2");
        JsonNode detail = call(HttpMethod.GET, "/sys/sysTenant/findIdOne/" + id, null).get("data");
        assertThat(detail.get("industryName").asText()).isEqualTo("信息技术");
        assertThat(detail.get("customerName").asText()).isEqualTo("企业客户");

        // Both "q1" and "q2" match the code prefix, so page 2 of size 1 gives total 2 and one
        // record.
        JsonNode page = call(HttpMethod.POST, "/sys/sysTenant/search", Map.of("tenantCode", "c" + RUN + "q", "current", 2, "size", 1)).get("data");
        assertThat(page.get("total").asLong()).isEqualTo(2);
        assertThat(page.get("records")).hasSize(1);
        assertThat(page.get("records").get(0).get("industryName").asText()).isEqualTo("信息技术");

        assertThat(call(HttpMethod.GET, "/api/tenant/all", null).get("data").findValuesAsText("tenantCode")).contains("c" + RUN + "q1", "c" + RUN + "q2");
        page = call(HttpMethod.POST, "/api/tenant/query", Map.of("tenantCode", "c" + RUN + "q1")).get("data");
        assertThat(page.get("total").asLong()).isEqualTo(1);
        assertThat(page.get("records").get(0).get("id").asLong()).isEqualTo(id);
    }

    @Test
    void disabledTenantIsRefusedOverRpc() throws Exception {
        long id = create("e");
        assertThat(tenantRpcProvider.getById(id).getData().getTenantCode()).isEqualTo("c" + RUN + "e");
        assertThat(TenantClient.getAllTenants()).anyMatch(t -> t.getId() == id);
        // Disabling must hide the tenant from TenantClient, getById and allTenants at once.
        call(HttpMethod.PATCH, "/sys/sysTenant/" + id + "/disabled", null);
        // 租户服务清除缓存，租户客户端即时看到变更
        assertThat(TenantClient.getAllTenants()).noneMatch(t -> t.getId() == id);
        assertThat(tenantRpcProvider.getById(id).getMsg()).isEqualTo("租户已禁用");
        assertThat(tenantRpcProvider.allTenants().getData()).noneMatch(t -> t.getId() == id);
        call(HttpMethod.PATCH, "/sys/sysTenant/" + id + "/enabled", null);
        assertThat(tenantRpcProvider.allTenants().getData()).anyMatch(t -> t.getId() == id);
        // An id that never exists gets a message, not an exception.
        assertThat(tenantRpcProvider.getById(-1L).getMsg()).isEqualTo("租户不存在");
    }

    @Test
    void bindDatasourceAndDelete() throws Exception {
        long id = create("d1");
        long id2 = create("d2");
        long id3 = create("d3");
        // The first binding is accepted. Any later change is refused and the stored id stays 11.
        assertThat(call(HttpMethod.PATCH, "/sys/sysTenant/update/" + id + "/datasource/11", null).get("success").asBoolean()).isTrue();
        assertThat(call(HttpMethod.PATCH, "/sys/sysTenant/update/" + id + "/datasource/12", null).get("msg").asText()).isEqualTo("暂不支持数据源变更");
        assertThat(jdbcTemplate.queryForObject("select database_source_id from sys_tenant where id = ?", Long.class, id)).isEqualTo(11L);

        // Logical delete only: the row stays with delete_flag 1 but leaves allTenants.
        call(HttpMethod.PUT, "/sys/sysTenant/updateDeleteFlag/" + id, null);
        assertThat(jdbcTemplate.queryForObject("select delete_flag from sys_tenant where id = ?", Integer.class, id)).isEqualTo(1);
        assertThat(tenantRpcProvider.allTenants().getData()).noneMatch(t -> t.getId() == id);
        // Physical deletes, single and batch. After these none of the three rows remain.
        call(HttpMethod.DELETE, "/sys/sysTenant/deleteOne/" + id, null);
        call(HttpMethod.DELETE, "/sys/sysTenant/deleteBatch", List.of(id2, id3));
        assertThat(jdbcTemplate.queryForObject("select count(*) from sys_tenant where id in (?, ?, ?)", Integer.class, id, id2, id3)).isZero();
    }

    @Test
    void numberRulesAreCopiedIntoTheTenantSchema() throws Exception {
        long id = create("n");
        String schema = schema("n");
        String path = "/sys/tenant/number_rule/" + id;
        // Rule ids 1 and 2 are SAL_SO and PUR_PO. Binding copies both the rule and its next-number
        // row into the tenant schema.
        call(HttpMethod.POST, path + "/bind", List.of(1, 2));
        assertThat(rules(schema)).containsExactlyInAnyOrder("SAL_SO", "PUR_PO");
        assertThat(jdbcTemplate.queryForList("select code from " + schema + ".sys_next_number", String.class)).contains("SAL_SO", "PUR_PO");
        JsonNode page = call(HttpMethod.POST, "/sys/tenant/number_rule/query_by_page", Map.of("sysTenantId", id, "bound", true)).get("data");
        assertThat(page.get("records").findValuesAsText("ruleCode")).containsExactlyInAnyOrder("SAL_SO", "PUR_PO");
        assertThat(page.get("records").get(0).get("ruleClassName").asText()).isNotEmpty();

        // Unbinding removes from the tenant schema only the rules whose ids are given.
        call(HttpMethod.POST, path + "/unbind", List.of(1));
        assertThat(rules(schema)).containsExactly("PUR_PO");
        page = call(HttpMethod.POST, "/sys/tenant/number_rule/query_by_page", Map.of("sysTenantId", id, "bound", false)).get("data");
        assertThat(page.get("records").findValuesAsText("ruleCode")).contains("SAL_SO").doesNotContain("PUR_PO");

        call(HttpMethod.POST, path + "/bind_all", null);
        assertThat(rules(schema)).containsAll(jdbcTemplate.queryForList("select rule_code from sys_number_rule", String.class));
        call(HttpMethod.POST, path + "/unbind_all", null);
        assertThat(rules(schema)).isEmpty();
        // unbind_all also removes the link rows, not just the copies.
        assertThat(jdbcTemplate.queryForObject("select count(*) from sys_tenant_number_rule where sys_tenant_id = ?", Integer.class, id)).isZero();
    }

    @Test
    void testDemoDataLandsInTheTenantSchema() throws Exception {
        long a = create("ta");
        long b = create("tb");
        String schemaA = schema("ta");
        // Tenant b gets a schema too, so its empty result comes from a real but empty schema.
        schema("tb");
        // X-Tenant-Id routes the save into tenant a's schema, and a second save with the same
        // username is refused.
        assertThat(call(HttpMethod.POST, "/test/tenant/demo/save", Map.of("username", "demo-a"), a).get("success").asBoolean()).isTrue();
        assertThat(call(HttpMethod.POST, "/test/tenant/demo/save", Map.of("username", "demo-a"), a).get("msg").asText()).isEqualTo("用户名已存在");
        assertThat(call(HttpMethod.GET, "/test/tenant/demo/queryAll", null, a).get("data").findValuesAsText("username")).containsExactly("demo-a");
        assertThat(call(HttpMethod.GET, "/test/tenant/demo/queryAll", null, b).get("data")).isEmpty();
        // The row holds age 2 although the request sends only a username.
        assertThat(jdbcTemplate.queryForMap("select username, age from " + schemaA + ".test_demo")).containsEntry("username", "demo-a").containsEntry("age", 2);
        assertThat(call(HttpMethod.GET, "/test/tenant/demo/allTenant", null).has(String.valueOf(a))).isTrue();
    }

    /** 创建启用的租户 */
    private long create(String suffix) throws Exception {
        String code = "c" + RUN + suffix;
        // Phone is "14" + RUN + two-digit counter. With RUN 12345 the third call gives
        // "141234503".
        long id = call(HttpMethod.POST, "/sys/sysTenant/createOne", tenant(code, "14" + RUN + String.format("%02d", seq.incrementAndGet()))).get("data").asLong();
        tenants.add(id);
        return id;
    }

    /** 建租户的schema，返回数据库中的schema名 */
    private String schema(String suffix) {
        // Named "sc" + RUN + suffix, apart from the tenant's own schemaName "s" + code. The
        // returned name carries the default-schema prefix.
        String schemaName = "sc" + RUN + suffix;
        assertThat(tenantDatabaseRpcProvider.schemaCreate(schemaName).getData()).isTrue();
        schemas.add(schemaName);
        return defaultSchema + "_" + schemaName;
    }

    private List<String> rules(String schema) {
        // The schema name is concatenated into SQL and only comes from schema().
        return jdbcTemplate.queryForList("select rule_code from " + schema + ".sys_number_rule", String.class);
    }

    /**
     * Returns the access token. A tenant id adds X-Tenant-Id so the user logs in under that
     * tenant.
     */
    private String login(String username, String password, Long tenantId) throws Exception {
        MockHttpServletRequestBuilder req = post("/oauth/login").param("login_type", "password").param("username", username)
                .param("password", password).param("terminal", "BACKEND").param("captcha_needed", "false");
        if (tenantId != null) {
            req.header("X-Tenant-Id", tenantId);
        }
        String body = mockMvc.perform(req).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return objectMapper.readTree(body).at("/data/access_token").asText();
    }

    private Map<String, Object> tenant(String code, String mobile) {
        // Copied into a HashMap because Map.of is immutable and tests put() changes into it.
        return new java.util.HashMap<>(Map.of("tenantCode", code, "tenantName", "租户" + code, "adminAccount", "adm" + code,
                "contactNumber", mobile, "schemaName", "s" + code, "enabled", true, "industry", "IT", "customer", "ENTERPRISE"));
    }

    private String msg(Object body) throws Exception {
        // Asserts the create fails and returns its message for a contains check.
        JsonNode res = call(HttpMethod.POST, "/sys/sysTenant/createOne", body);
        assertThat(res.get("success").asBoolean()).isFalse();
        return res.get("msg").asText();
    }

    private JsonNode call(HttpMethod method, String uri, Object body) throws Exception {
        return call(method, uri, body, null);
    }

    /**
     * A null body sends no content type. A null tenantId sends no tenant header.
     */
    private JsonNode call(HttpMethod method, String uri, Object body, Long tenantId) throws Exception {
        MockHttpServletRequestBuilder req = request(method, uri).header("Authorization", "Bearer " + token);
        if (body != null) {
            req.contentType(MediaType.APPLICATION_JSON).content(objectMapper.writeValueAsString(body));
        }
        if (tenantId != null) {
            req.header("X-Tenant-Id", tenantId);
        }
        String content = mockMvc.perform(req).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return objectMapper.readTree(content);
    }
}
