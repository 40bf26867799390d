package com.dortera.cloudt.authorization;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dortera.cloudt.authorization.api.client.config.support.AuthenticationCache;
import com.dortera.cloudt.authorization.api.client.util.JwtUtil;
import com.dortera.cloudt.authorization.core.SecurityContextUtil;
import com.dortera.yst.security.entity.GeneralUserDetails;
import com.dortera.yst.system.vo.SysUserDTO;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.JWTClaimsSet;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm;
import org.springframework.security.oauth2.jwt.JwsHeader;
import org.springframework.security.oauth2.jwt.JwtClaimsSet;
import org.springframework.security.oauth2.jwt.JwtEncoderParameters;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 认证客户端：Bearer JWT访问受保护接口、当前用户、未认证、令牌续期、JwtUtil
 */
@SpringBootTest(properties = {"dortera.authorization.type=client", "dortera.authorization.token-renewal=2h"})
@AutoConfigureMockMvc
@Import(AuthorizationClientJobsTest.CurrentUserController.class)
class AuthorizationClientJobsTest {

    @Autowired
    MockMvc mockMvc;
    @Autowired
    RSAKey rsaKey;
    @Autowired
    AuthenticationCache authenticationCache;
    @Autowired
    RedisTemplate<String, Object> redisTemplate;

    @Test
    void bearerJwtReachesProtectedEndpointAsTheTokensUser() throws Exception {
        // A valid signature alone is not enough: the request is authenticated from the cache entry
        // stored under this exact token value.
        String token = token(rsaKey);
        // The cached user sets only id 7 and username alice, so tenantId 3 can come only from the
        // token's yst_ti claim.
        authenticationCache.setUserDetail(token, user(), Duration.ofMinutes(5));
        mockMvc.perform(get("/test/auth/current").header("Authorization", "Bearer " + token))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.userId").value(7))
                .andExpect(jsonPath("$.userName").value("alice"))
                .andExpect(jsonPath("$.tenantId").value(3))
                .andExpect(jsonPath("$.user").value("alice"));
        // Removes the entry so later tests sharing Redis do not see this token.
        authenticationCache.removeUserDetail(token);
    }

    @Test
    void missingOrBadTokenGetsUnauthorized() throws Exception {
        // No Authorization header at all.
        mockMvc.perform(get("/test/auth/current")).andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.msg").value("未认证或身份认证已过期，请重新登录"));
        // Has the three-part shape of a JWT but cannot be parsed as one.
        mockMvc.perform(get("/test/auth/current").header("Authorization", "Bearer a.b.c"))
                .andExpect(status().isUnauthorized());
        // 其他密钥签名的令牌
        String foreign = token(new RSAKeyGenerator(2048).generate());
        mockMvc.perform(get("/test/auth/current").header("Authorization", "Bearer " + foreign))
                .andExpect(status().isUnauthorized());
    }

    @Test
    void accessTokenRenewalExtendsTheCachedUser() throws Exception {
        String token = token(rsaKey);
        // Cached for 1 minute, so the TTL stays under 3600 s until renewal extends it.
        authenticationCache.setUserDetail(token, user(), Duration.ofMinutes(1));
        mockMvc.perform(get("/test/auth/current").header("Authorization", "Bearer " + token)).andExpect(status().isOk());
        String key = "yst_authorization:token:" + token;
        // Renewal may land after the response returns. Poll at most 50 × 100 ms = 5 s until the
        // TTL reaches 3600 s.
        for (int i = 0; i < 50 && redisTemplate.getExpire(key) < 3600; i++) {
            Thread.sleep(100);
        }
        // token-renewal=2h is 7200 s. Checking for more than 7000 leaves 200 s for time spent
        // before the read.
        assertThat(redisTemplate.getExpire(key)).isGreaterThan(7000);
        authenticationCache.removeUserDetail(token);
    }

    @Test
    void jwtUtilEncodesAndDecodesWithKeystoreKey() throws Exception {
        RSAKey key = JwtUtil.loadRSAKey(JwtUtil.loadKeystore(new ClassPathResource("cloudt.p12"), "PKCS12",
                "cloudt123", "cloudt", "cloudt123"), "cloudt", "cloudt123");
        String token = token(key);
        assertThat(JwtUtil.buildJwtDecoder(key).decode(token).getClaims()).containsEntry("yst_un", "alice");
        // yst_ui is compared as a Long, the type the decoded claims carry.
        assertThat(JwtUtil.decode(token)).containsEntry("yst_ui", 7L);
        // 加密的jwt无密钥不可读，不抛出异常
        EncryptedJWT encrypted = new EncryptedJWT(new JWEHeader(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A128GCM),
                new JWTClaimsSet.Builder().subject("alice").build());
        encrypted.encrypt(new RSAEncrypter(key));
        assertThat(JwtUtil.decode(encrypted.serialize())).isEmpty();
    }

    // RS256 token valid for 600 s. The claims yst_ui=7, yst_un=alice and yst_ti=3 are the values
    // the tests assert.
    private static String token(RSAKey key) {
        Instant now = Instant.now();
        JwtClaimsSet claims = JwtClaimsSet.builder().subject("alice").issuedAt(now).expiresAt(now.plusSeconds(600))
                .claim("yst_ui", 7L).claim("yst_un", "alice").claim("yst_ti", 3L).build();
        return JwtUtil.buildJwtEncoder(key).encode(JwtEncoderParameters.from(JwsHeader.with(SignatureAlgorithm.RS256).build(), claims))
                .getTokenValue();
    }

    private static GeneralUserDetails user() {
        SysUserDTO user = new SysUserDTO();
        user.setId(7L);
        user.setUsername("alice");
        return new GeneralUserDetails(user);
    }

    /**
     * 测试用受保护接口
     */
    @RestController
    static class CurrentUserController {
        @GetMapping("/test/auth/current")
        Map<String, Object> current() {
            // Map.of rejects null values, so a missing user id, name or tenant fails the request
            // instead of returning null.
            return Map.of("userId", SecurityContextUtil.currentUserId(), "userName", SecurityContextUtil.currentUserName(),
                    "tenantId", SecurityContextUtil.currentTenantId(), "user", SecurityContextUtil.currentUser().getUsername());
        }
    }
}
