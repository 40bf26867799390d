package com.dortera.cloudt.authorization;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dortera.cloudt.authorization.sdk.common.TicketAuthentication;
import com.dortera.cloudt.authorization.sdk.model.UserInfoDTO;
import com.dortera.cloudt.authorization.sdk.sso.SsoProvider;
import com.dortera.yst.common.base.ApiResult;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * SSO过滤器：ticket认证写入cookie、注销清除cookie并吊销ticket。
 * 认证服务端的ticket接口由本机的本地HTTP服务提供（服务端接口在授权服务中实现前）。
 */
@SpringBootTest(properties = {"dortera.authorization.sdk.sso.authorize-endpoint=/sso/authorize",
        "dortera.authorization.sdk.sso.authorize-revoke-endpoint=/sso/revoke",
        "dortera.authorization.sdk.sso.cookie-domains=localhost"})
@AutoConfigureMockMvc
class SsoFilterTest {

    static final List<String> REVOKED = new CopyOnWriteArrayList<>();
    static final HttpServer AUTH_SERVER = authServer();

    @Autowired
    MockMvc mockMvc;

    @DynamicPropertySource
    static void authServerAddress(DynamicPropertyRegistry registry) {
        registry.add("dortera.authorization.sdk.auth-server", () -> "http://127.0.0.1:" + AUTH_SERVER.getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        AUTH_SERVER.stop(0);
    }

    @Test
    void authorizeTurnsTicketIntoLoginAndRevokeClearsIt() throws Exception {
        mockMvc.perform(get("/sso/authorize").param("ticket", "T1"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.authorized").value(true))
                .andExpect(jsonPath("$.token").value("token-of-alice"))
                .andExpect(cookie().value("cloudt_ticket", "T1"))
                .andExpect(cookie().domain("cloudt_ticket", "localhost"));
        mockMvc.perform(get("/sso/authorize").param("ticket", "unknown"))
                .andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.authorized").value(false));

        mockMvc.perform(get("/sso/revoke").cookie(new Cookie("cloudt_ticket", "T1")))
                .andExpect(status().isUnauthorized())
                .andExpect(cookie().maxAge("cloudt_ticket", 0));
        assertThat(REVOKED).containsExactly("T1");
    }

    @TestConfiguration
    static class SsoProviderConfig {
        @Bean
        SsoProvider ssoProvider() {
            return new SsoProvider() {
                @Override
                public TicketAuthentication authentication(HttpServletRequest request, HttpServletResponse response, TicketAuthentication authentication) {
                    TicketAuthentication result = new TicketAuthentication((String) authentication.getCredentials(),
                            authentication.getPrincipal(), Collections.emptyList());
                    result.setToken("token-of-" + authentication.getPrincipal().getUsername());
                    return result;
                }

                @Override
                public void clearToken(HttpServletRequest request, HttpServletResponse response, String ticket) {
                }
            };
        }
    }

    /**
     * 本地认证服务：ticket T1对应用户alice
     */
    private static HttpServer authServer() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            ObjectMapper objectMapper = new ObjectMapper();
            server.createContext("/oauth/sso/userInfo", exchange -> {
                UserInfoDTO user = new UserInfoDTO();
                user.setUsername("alice");
                answer(exchange, objectMapper.writeValueAsString("ticket=T1".equals(body(exchange)) ? ApiResult.ok(user) : ApiResult.fail("ticket无效")));
            });
            server.createContext("/oauth/sso/revoke", exchange -> {
                REVOKED.add(body(exchange).substring("ticket=".length()));
                answer(exchange, objectMapper.writeValueAsString(ApiResult.ok()));
            });
            server.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
