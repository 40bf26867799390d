package com.dortera.cloudt.authorization.api.client.config;

import com.dortera.cloudt.authorization.api.client.client.config.OAuthClientProperties;
import com.dortera.cloudt.authorization.api.client.config.security.ClientServletSecurityConfig;
import com.dortera.cloudt.authorization.api.client.config.support.AuthenticationCache;
import com.dortera.cloudt.authorization.api.client.config.support.RedisAuthenticationCache;
import com.dortera.cloudt.authorization.api.client.tool.RedisHelper;
import com.dortera.cloudt.authorization.api.client.util.JwtUtil;
import com.dortera.yst.common.util.RedisUtils;
import com.nimbusds.jose.jwk.RSAKey;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.security.oauth2.resource.servlet.OAuth2ResourceServerAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.security.oauth2.jwt.JwtDecoder;

/**
 * 认证客户端自动装配：认证缓存、签名密钥及JwtDecoder，dortera.authorization.type=client时的安全配置
 */
@AutoConfiguration(before = {SecurityAutoConfiguration.class, UserDetailsServiceAutoConfiguration.class,
        OAuth2ResourceServerAutoConfiguration.class})
@EnableConfigurationProperties({AuthorizationProperties.class, OAuthClientProperties.class})
@Import(ClientServletSecurityConfig.class)
public class AuthorizationClientAutoConfiguration {

    // Registered only when the application defines no AuthenticationCache of its own. The
    // Redis-backed default needs a RedisUtils bean in the context.
    @Bean
    @ConditionalOnMissingBean
    public AuthenticationCache authenticationCache(RedisUtils redisUtils) {
        return new RedisAuthenticationCache(redisUtils);
    }

    // Applications can supply their own RedisHelper, and this one then backs off.
    @Bean
    @ConditionalOnMissingBean
    public RedisHelper redisHelper(RedisUtils redisUtils) {
        return new RedisHelper(redisUtils);
    }

    // Created only when dortera.authorization.keystore.location is set. The alias and secret are
    // used twice: to open the keystore and to pick the key out of it.
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(prefix = "dortera.authorization.keystore", name = "location")
    public RSAKey rsaKey(AuthorizationProperties authorizationProperties) {
        AuthorizationProperties.Keystore keystore = authorizationProperties.getKeystore();
        return JwtUtil.loadRSAKey(JwtUtil.loadKeystore(keystore.getLocation(), keystore.getType(), keystore.getPassword(),
                keystore.getAlias(), keystore.getSecret()), keystore.getAlias(), keystore.getSecret());
    }

    // Carries the same property condition as rsaKey, so both beans are present or absent together.
    // Ordering this configuration before OAuth2ResourceServerAutoConfiguration lets this decoder
    // take precedence over Boot's own.
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(prefix = "dortera.authorization.keystore", name = "location")
    public JwtDecoder jwtDecoder(RSAKey rsaKey) {
        return JwtUtil.buildJwtDecoder(rsaKey);
    }
}
