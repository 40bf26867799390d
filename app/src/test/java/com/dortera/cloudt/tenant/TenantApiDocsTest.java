package com.dortera.cloudt.tenant;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * knife4j.enable=true时的接口文档：租户接口分组，登录前可读
 */
@SpringBootTest(properties = "knife4j.enable=true")
@AutoConfigureMockMvc
class TenantApiDocsTest {

    @Autowired
    MockMvc mockMvc;

    @Test
    void tenantApiGroupListsItsOperations() throws Exception {
        // The group name must match the tenant group's display name exactly. No login is set up,
        // so docs must be readable without authentication.
        mockMvc.perform(get("/v3/api-docs").param("group", "租户接口API")).andExpect(status().isOk())
                .andExpect(jsonPath("$.paths['/sys/sysTenant/createOne'].post").exists());
    }
}
