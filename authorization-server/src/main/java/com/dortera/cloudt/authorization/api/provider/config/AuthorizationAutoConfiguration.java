/*
 * Auto-configures the authorization server when dortera.authorization.enabled is true or absent,
 * ordering itself after the client auto-configuration and before Spring Boot's security and
 * resource-server setup. It imports the servlet, system and SSO configurations and defines the
 * beans that issue tokens and handle login state. The token generator signs JWTs with an encoder
 * built from the RSA key and runs the JWT customizer, which copies username, user id and an
 * optional tenant id from a GeneralUserDetails principal into the claims. The authentication
 * service receives the AuthenticationCallable beans, including the cache-backed one defined here,
 * through DelegateAuthenticationCallable, and the login controller is built on top of that
 * service.
 */
package com.dortera.cloudt.authorization.api.provider.config;

import com.dortera.cloudt.authorization.api.client.AuthenticationClaim;
import com.dortera.cloudt.authorization.api.client.config.AuthorizationClientAutoConfiguration;
import com.dortera.cloudt.authorization.api.client.config.AuthorizationProperties;
import com.dortera.cloudt.authorization.api.client.config.security.handler.DelegateAuthenticationCallable;
import com.dortera.cloudt.authorization.api.client.config.support.AuthenticationCache;
import com.dortera.cloudt.authorization.api.client.config.support.AuthenticationCallable;
import com.dortera.cloudt.authorization.api.client.util.JwtUtil;
import com.dortera.cloudt.authorization.api.provider.AuthenticationService;
import com.dortera.cloudt.authorization.api.provider.config.servlet.ServletOAuth2ServerConfig;
import com.dortera.cloudt.authorization.api.provider.config.servlet.ServletSingleConfig;
import com.dortera.cloudt.authorization.api.provider.config.system.ConfigProperties;
import com.dortera.cloudt.authorization.api.provider.security.AuthenticationCheckService;
import com.dortera.cloudt.authorization.api.provider.security.generator.token.JwtTokenGenerator;
import com.dortera.cloudt.authorization.api.provider.security.generator.token.TokenGenerator;
import com.dortera.cloudt.authorization.api.provider.security.handler.CacheUserAuthenticationCallable;
import com.dortera.cloudt.authorization.api.provider.security.impl.DefaultAuthenticationCheckServiceImpl;
import com.dortera.cloudt.authorization.api.provider.security.impl.DefaultAuthenticationService;
import com.dortera.cloudt.authorization.api.provider.web.controller.LoginController;
import com.dortera.yst.security.entity.GeneralUserDetails;
import com.nimbusds.jose.jwk.RSAKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.security.oauth2.resource.servlet.OAuth2ResourceServerAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.oauth2.jwt.JwtClaimsSet;
import org.springframework.security.oauth2.jwt.JwtEncoder;
import org.springframework.security.oauth2.server.authorization.token.JwtEncodingContext;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenCustomizer;
import org.springframework.util.Assert;

@EnableWebSecurity
@Import({
        ServletSingleConfig.class,
        ServletOAuth2ServerConfig.class,
        SystemConfig.class,
        SsoConfig.class
})
@ConditionalOnProperty(prefix = "dortera.authorization", name = "enabled", havingValue = "true", matchIfMissing = true)
@Configuration(proxyBeanMethods = false)
@AutoConfigureAfter(AuthorizationClientAutoConfiguration.class)
@AutoConfigureBefore({SecurityAutoConfiguration.class, OAuth2ResourceServerAutoConfiguration.class})
public class AuthorizationAutoConfiguration {
    private static final Logger log = LogManager.getLogger(AuthorizationAutoConfiguration.class);

    private final AuthorizationProperties authorizationProperties;

    public AuthorizationAutoConfiguration(AuthorizationProperties authorizationProperties) {
        this.authorizationProperties = authorizationProperties;
        // Startup fails with this message if no authentication type is configured, so later beans
        // can rely on it being set.
        Assert.notNull(authorizationProperties.getType(), "未知服务认证方式");
        log.info("服务认证方式：{}", authorizationProperties.getType());
    }

    // @ConditionalOnMissingBean lets an application supply its own TokenGenerator; this default
    // needs an RSAKey bean and the customizer defined below.
    @Bean
    @ConditionalOnMissingBean
    public TokenGenerator tokenGenerator(RSAKey rsaKey, OAuth2TokenCustomizer<JwtEncodingContext> jwtCustomizer) {
        JwtEncoder jwtEncoder = JwtUtil.buildJwtEncoder(rsaKey);
        JwtTokenGenerator jwtTokenGenerator = new JwtTokenGenerator(authorizationProperties, jwtEncoder);
        // Hands the customizer to the generator so the user claims from jwtCustomizer can be
        // written into the tokens it encodes.
        jwtTokenGenerator.setTokenCustomizer(jwtCustomizer);
        return jwtTokenGenerator;
    }

    /**
     * 自定义认证请求JWT 中的声明
     */
    @Bean
    public OAuth2TokenCustomizer<JwtEncodingContext> jwtCustomizer() {
        // Only GeneralUserDetails principals get extra claims; any other principal type leaves the
        // claim set unchanged.
        return context -> {
            Object principal = context.getPrincipal().getPrincipal();
            if (principal instanceof GeneralUserDetails userDetails) {
                final JwtClaimsSet.Builder claims = context.getClaims();
                claims.claim(AuthenticationClaim.USERNAME, userDetails.getUsername());
                claims.claim(AuthenticationClaim.USERID, userDetails.getUser().getId());
                // The tenant is optional: a user with no tenant gets username and user id claims
                // but no tenant id claim.
                if (userDetails.getTenant() != null) {
                    claims.claim(AuthenticationClaim.TENANT_ID, userDetails.getTenant().getId());
                }
            }
        };
    }

    // Default service, replaced by any AuthenticationService the application defines; the callable
    // beans reach it through DelegateAuthenticationCallable.getInstance rather than being injected
    // one by one.
    @Bean
    @ConditionalOnMissingBean
    public AuthenticationService authenticationService(ObjectProvider<AuthenticationCallable> authenticationCallableObjectProvider) {
        return new DefaultAuthenticationService(DelegateAuthenticationCallable.getInstance(authenticationCallableObjectProvider));
    }

    // Creates the login controller only when an AuthenticationService bean is registered, and
    // wires it to that service.
    @Bean
    @ConditionalOnBean(AuthenticationService.class)
    public LoginController loginSupportController(AuthenticationService authenticationService) {
        return new LoginController(authenticationService);
    }

    // Registered without any condition, while SystemConfig may add a second, tenant-aware
    // AuthenticationCheckService; with two beans of this type, an injection point asking for a
    // single one cannot be resolved by type alone.
    @Bean
    public AuthenticationCheckService defaultAuthenticationCheckService(ConfigProperties configProperties) {
        return new DefaultAuthenticationCheckServiceImpl<>(configProperties);
    }

    /**
     * 基于认证缓存的用户认证回调
     */
    @Bean
    public AuthenticationCallable authenticationCallableCacheUser(AuthenticationCache authenticationCache) {
       // One of the AuthenticationCallable beans the ObjectProvider above exposes; it is built
       // from the authorization properties and the authentication cache.
       return new CacheUserAuthenticationCallable(authorizationProperties, authenticationCache);
    }
}
