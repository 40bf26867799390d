/*
 * Spring Security configuration for an OAuth2 authorization server that is active only when
 * dortera.authorization.type is oauth2_server in a servlet web application. It builds two filter
 * chains. The first runs at highest precedence, covers only the protocol endpoints and handles
 * tokens, authorization codes and OIDC userinfo. The second covers every other request and handles
 * form login, after which the success handler resumes any authorization-code request saved in the
 * shared OAuth2AuthorizationCodeRequestCache. The nested JPA configuration supplies default
 * client, authorization, consent and token-cleanup services, and each of them can be replaced by a
 * user-defined bean.
 */
package com.dortera.cloudt.authorization.api.provider.config.servlet;

import com.dortera.cloudt.authorization.api.client.AuthenticationClaim;
import com.dortera.cloudt.authorization.api.client.config.security.AbstractServletSecurityConfig;
import com.dortera.cloudt.authorization.api.client.config.security.handler.DefaultAccessDeniedHandler;
import com.dortera.cloudt.authorization.api.client.config.security.handler.DefaultAuthenticationFailureHandler;
import com.dortera.cloudt.authorization.api.client.tool.RedisHelper;
import com.dortera.cloudt.authorization.api.client.util.JwtUtil;
import com.dortera.cloudt.authorization.api.provider.config.LoginSupportConfig;
import com.dortera.cloudt.authorization.api.provider.provider.task.AutoClearExpiredTokenTask;
import com.dortera.cloudt.authorization.api.provider.security.configurer.LoginFilterSecurityConfigurer;
import com.dortera.cloudt.authorization.api.provider.security.configurer.OAuth2AuthorizationCodeStateFilterSecurityConfigurer;
import com.dortera.cloudt.authorization.api.provider.security.configurer.support.LoginFilterCustomizer;
import com.dortera.cloudt.authorization.api.provider.security.generator.token.TokenGenerator;
import com.dortera.cloudt.authorization.api.provider.security.grant.client_user.ClientUserAuthenticationProvider;
import com.dortera.cloudt.authorization.api.provider.security.grant.client_user.ClientUserGrantAuthenticationProvider;
import com.dortera.cloudt.authorization.api.provider.security.handler.oauth2.server.OAuth2AccessTokenResponseHandler;
import com.dortera.cloudt.authorization.api.provider.security.handler.oauth2.server.OAuth2AuthorizationResponseHandler;
import com.dortera.cloudt.authorization.api.provider.security.handler.oauth2.server.OAuth2ServerAuthenticationEntryPointHandler;
import com.dortera.cloudt.authorization.api.provider.security.handler.oauth2.server.OAuth2ServerAuthenticationSuccessHandler;
import com.dortera.cloudt.authorization.api.provider.security.handler.oauth2.server.OAuth2ServerErrorResponseHandler;
import com.dortera.cloudt.authorization.api.provider.security.handler.oauth2.server.support.OAuth2AuthorizationCodeRequestCache;
import com.dortera.cloudt.authorization.api.provider.security.impl.RedisOAuth2AuthorizationCodeRequestCache;
import com.dortera.cloudt.authorization.api.provider.service.OAuth2AuthenticationService;
import com.dortera.cloudt.authorization.api.provider.service.impl.JPAOAuth2AuthenticationServiceImpl;
import com.dortera.cloudt.authorization.api.provider.service.impl.JpaOAuth2AuthorizationConsentService;
import com.dortera.cloudt.authorization.api.provider.service.impl.JpaOAuth2AuthorizationService;
import com.dortera.cloudt.authorization.api.provider.service.impl.JpaRegisteredClientRepository;
import com.dortera.cloudt.authorization.api.provider.service.repository.OAuth2AuthenticationRepo;
import com.dortera.cloudt.authorization.api.provider.service.repository.OAuth2AuthenticationRepoProc;
import com.dortera.cloudt.authorization.api.provider.service.repository.OAuth2AuthorizationConsentRepo;
import com.dortera.cloudt.authorization.api.provider.service.repository.OAuth2AuthorizationConsentRepoProc;
import com.dortera.cloudt.authorization.api.provider.service.repository.OAuth2RegisteredClientRepo;
import com.dortera.cloudt.authorization.api.provider.service.repository.OAuth2RegisteredClientRepoProc;
import com.dortera.yst.security.entity.GeneralUserDetails;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.SecurityContext;

import java.security.Principal;
import java.time.Duration;
import java.util.List;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.oauth2.server.authorization.OAuth2AuthorizationServerConfigurer;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.oidc.OidcUserInfo;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationConsentService;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.security.oauth2.server.authorization.config.ProviderSettings;
import org.springframework.security.oauth2.server.authorization.oidc.authentication.OidcUserInfoAuthenticationContext;
import org.springframework.security.oauth2.server.authorization.web.authentication.DelegatingAuthenticationConverter;
import org.springframework.security.oauth2.server.authorization.web.authentication.OAuth2AuthorizationCodeAuthenticationConverter;
import org.springframework.security.oauth2.server.authorization.web.authentication.OAuth2ClientCredentialsAuthenticationConverter;
import org.springframework.security.oauth2.server.authorization.web.authentication.OAuth2RefreshTokenAuthenticationConverter;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestHeaderRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 授权服务器配置类，基于认证中心提供的功能集成了：
 * <ul>
 *     <li>支持jwt令牌</li>
 *     <li>支持开放id</li>
 *     <li>支持基础jpa，也可扩展其他方式</li>
 *     <li>支持扩展点</li>
 *     <li>支持授权码过程中的重定向</li>
 * </ul>
 *
 */
@ConditionalOnProperty(prefix = "dortera.authorization", name = "type",havingValue = "oauth2_server")
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@Import({ServletOAuth2ClientConfig.class, ServletOAuth2ServerConfig.ConfigOnJpa.class, LoginSupportConfig.class})
@EntityScan("com.dortera.cloudt.authorization.api.provider.model.entity")
@EnableJpaRepositories("com.dortera.cloudt.authorization.api.provider.service.repository")
public class ServletOAuth2ServerConfig extends AbstractServletSecurityConfig {
    private static final Logger log = LogManager.getLogger(ServletOAuth2ServerConfig.class);

    // The SpEL default makes the field null rather than failing injection when the property is
    // absent; providerSettings then rejects the missing value with its own message at startup.
    @Value("${spring.security.oauth2.resourceserver.jwt.issuer-uri:#{null}}")
    private String issuerUri;

    // Filled by setter injection further down; the ObjectProvider is handed unresolved to
    // LoginFilterSecurityConfigurer, so customizer beans are looked up only when that configurer
    // uses it, and having none is allowed.
    private ObjectProvider<LoginFilterCustomizer<HttpSecurity>> loginFilterCustomizers;

    /**
     * The authorization server endpoints.
     * <ul>
     *     <li>OAuth2 Authorization Endpoint: /oauth2/authorize</li>
     *     <li>OAuth2 Token Endpoint: /oauth2/token</li>
     *     <li>OAuth2 Token Revocation Endpoint: /oauth2/revoke</li>
     *     <li>OAuth2 Token Introspection Endpoint: /oauth2/introspect</li>
     *     <li>OAuth2 Authorization Server Metadata Endpoint: /.well-known/oauth-authorization-server</li>
     *     <li>JWK Set Endpoint: /oauth2/jwks</li>
     *     <li>OIDC Provider Configuration Endpoint: /.well-known/openid-configuration</li>
     *     <li>OIDC UserInfo Endpoint: /userinfo</li>
     * </ul>
     *
     * @param http the http security
     * @param providerSettings the provider settings
     * @return the spring security filter chain
     * @throws Exception if an error occurs
     */
    @Bean("authorizationServerSecurityFilterChain")
    @Order(Ordered.HIGHEST_PRECEDENCE)
    @ConditionalOnMissingBean(name = "authorizationServerSecurityFilterChain")
    public SecurityFilterChain authorizationServerSecurityFilterChain(HttpSecurity http,
                                                                      ProviderSettings providerSettings,
                                                                      OAuth2AuthorizationCodeRequestCache authorizationCodeRequestCache,
                                                                      TokenGenerator tokenGenerator)
            throws Exception {
        // client_user授权
        ClientUserGrantAuthenticationProvider clientUserGrant = new ClientUserGrantAuthenticationProvider(http.getSharedObject(ApplicationContext.class)
                .getAutowireCapableBeanFactory().createBean(ClientUserAuthenticationProvider.class), tokenGenerator, super.getDelegateAuthenticationCallable());

        // 授权服务错误处理
        DefaultAuthenticationFailureHandler authenticationFailureHandler = new DefaultAuthenticationFailureHandler();

        // 授权服务端点处理
        OAuth2ServerAuthenticationEntryPointHandler entryPointHandler = new OAuth2ServerAuthenticationEntryPointHandler(
                authorizationCodeRequestCache, providerSettings.getAuthorizationEndpoint());

        // 缺少授权处理
        DefaultAccessDeniedHandler accessDeniedHandler = new DefaultAccessDeniedHandler();

        // The configurer is created by hand rather than through the library's default helper so
        // that every endpoint handler can be swapped before it is applied to http.
        OAuth2AuthorizationServerConfigurer<HttpSecurity> authorizationServerConfigurer =
                new OAuth2AuthorizationServerConfigurer<>();
        // The same matcher is used twice below: once to limit this chain to the protocol endpoints
        // and once to exempt them from CSRF, so both always cover the same paths.
        RequestMatcher endpointsMatcher = authorizationServerConfigurer.getEndpointsMatcher();

        // Failures in client authentication and at the token endpoint go through the same handler,
        // so clients get one error format from both. The token request converter tries its
        // converters in list order and the first non-null result wins. Standard grants are
        // therefore recognised first, and the client_user grant is tried only when none of them
        // claims the request.
        authorizationServerConfigurer
                .authorizationEndpoint(configurer -> configurer
                        .errorResponseHandler(new OAuth2ServerErrorResponseHandler())
                        .authorizationResponseHandler(new OAuth2AuthorizationResponseHandler()))
                .clientAuthentication(configurer -> configurer
                        .errorResponseHandler(authenticationFailureHandler))
                .tokenEndpoint(configurer -> configurer
                        .errorResponseHandler(authenticationFailureHandler)
                        .accessTokenRequestConverter(new DelegatingAuthenticationConverter(List.of(new OAuth2AuthorizationCodeAuthenticationConverter(),
                                new OAuth2RefreshTokenAuthenticationConverter(), new OAuth2ClientCredentialsAuthenticationConverter(), clientUserGrant)))
                        .accessTokenResponseHandler(new OAuth2AccessTokenResponseHandler()))
                .oidc(configurer -> configurer
                        .userInfoEndpoint(userInfoEndpoint -> userInfoEndpoint
                                .userInfoMapper(oidcUserInfoMapper())));

        // Every request reaching this chain must be authenticated. The code-state filter
        // configurer is applied after the server configurer, so it works on a chain that already
        // has the protocol filters.
        http
                .requestMatcher(endpointsMatcher)
                .authorizeRequests(requests -> requests
                        .anyRequest().authenticated())
                // 授权服务配置
                .apply(authorizationServerConfigurer)
                .and()
                // 授权码过滤器
                .apply(new OAuth2AuthorizationCodeStateFilterSecurityConfigurer<>())
                .and()
                .exceptionHandling(configurer ->{
                    if(StringUtils.hasText(authorizationProperties.getLoginPage())){
                        configurer.defaultAuthenticationEntryPointFor(entryPointHandler, new RequestHeaderRequestMatcher("X-Auth-Redirect", "false"))
                                .defaultAuthenticationEntryPointFor(new LoginUrlAuthenticationEntryPoint(authorizationProperties.getLoginPage()), new AntPathRequestMatcher("/**"));
                    }else{
                        // Without a login page, every unauthenticated request on this chain goes
                        // to the OAuth2 entry point, which is built from the code request cache
                        // and the authorization endpoint path.
                        configurer.authenticationEntryPoint(entryPointHandler);
                    }
                    // Applies in both branches, so authenticated requests that are denied are
                    // answered by the same handler whether or not a login page exists.
                    configurer.accessDeniedHandler(accessDeniedHandler);
                });

        // The client_user object is registered here as an authentication provider as well as being
        // used above as a converter. Without this registration, the tokens it converts would find
        // no provider able to authenticate them.
        http.authenticationProvider(clientUserGrant);
        // Adds bearer-token authentication from the shared base configuration, so endpoints such
        // as OIDC userinfo can be called with an access token.
        http.oauth2ResourceServer(super.oauth2ResourceServer());

        // Only an explicit false disables CSRF; a null setting falls through to the else branch,
        // keeping CSRF on but exempting the protocol endpoints.
        if(Boolean.FALSE.equals(authorizationProperties.getCsrfEnabled())){
            http.csrf().disable();
        }else{
            // The protocol endpoints are called by clients without a CSRF token, so leaving them
            // protected would reject token, revoke and introspect requests.
            http.csrf().ignoringRequestMatchers(endpointsMatcher);
        }
        corsConfiguration(http);
        // The filter chain is built here, so every rule above must already be registered on http.
        return http.build();
    }

    /**
     * The default security filter chain, 可以使用@ConditionalOnMissingBean(name =
     * "defaultSecurityFilterChain")实现禁用本配置项
     *
     * @param http the http
     * @return the spring security filter chain
     * @throws Exception the exception
     */
    @Bean("defaultSecurityFilterChain")
    @ConditionalOnMissingBean(name = "defaultSecurityFilterChain")
    public SecurityFilterChain defaultSecurityFilterChain(HttpSecurity http,
                                                          ProviderSettings providerSettings,
                                                          TokenGenerator tokenGenerator,
                                                          OAuth2AuthorizationCodeRequestCache auth2AuthorizationCodeRequestCache,
                                                          RegisteredClientRepository clientRepository, OAuth2AuthorizationService authorizationService) throws Exception {
        // 自定义身份认证成功处理逻辑
        OAuth2ServerAuthenticationSuccessHandler auth2ServerAuthenticationSuccessHandler =
                new OAuth2ServerAuthenticationSuccessHandler(providerSettings.getAuthorizationEndpoint(), authorizationProperties
                , auth2AuthorizationCodeRequestCache, clientRepository, authorizationService);
        // The success handler issues tokens with the same generator as the client_user grant, so
        // tokens from both login paths come from one source.
        auth2ServerAuthenticationSuccessHandler.setTokenGenerator(tokenGenerator);
        // Passes the same delegated authentication callable as the client_user grant, so both
        // paths share one authentication delegate from the base configuration.
        auth2ServerAuthenticationSuccessHandler.setAuthenticationCallable(super.getDelegateAuthenticationCallable());
        // These public paths are registered before the shared defaults so that they take
        // precedence over any catch-all authorization rule added afterwards.
        http.authorizeHttpRequests(requests -> requests.antMatchers("/oauth/login/captcha/**", "/oauth/sso/userInfo", "/oauth/sso/ticket", "/oauth/sso/revoke").permitAll());
        // The login filter writes successful and failed logins to the handlers set here. On
        // success, the handler can use the code request cache, client repository and authorization
        // service to continue an authorization request that was interrupted for login.
        super.defaultSecurityConfig(http)
                .apply(new LoginFilterSecurityConfigurer<>(loginFilterCustomizers))
                .successHandler(auth2ServerAuthenticationSuccessHandler)
                .failureHandler(new DefaultAuthenticationFailureHandler());
        return http.build();
    }

    /**
     * Oauth2 authorization code request cache, 基于redis构建
     *
     * @param redisHelper the redis util
     * @return the oauth 2 authorization code request cache
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnBean(RedisHelper.class)
    public OAuth2AuthorizationCodeRequestCache oAuth2AuthorizationCodeRequestCache(RedisHelper redisHelper){
        // Backed by Redis through RedisHelper, so saved authorization requests can survive a
        // redirect to a login handled by another instance. Both filter chains require this bean,
        // so without a RedisHelper or a user-defined cache neither chain can be created.
        return new RedisOAuth2AuthorizationCodeRequestCache(redisHelper);
    }

    /**
     * 设置OAUTH2协议的秘钥颁发者
     *
     * @param rsaKey the rsa key
     * @return the jwk source
     */
    @Bean
    public JWKSource<SecurityContext> jwkSource(RSAKey rsaKey) {
         // Turns the RSAKey bean into the key source used for signing and for publishing the JWK
         // set, so issued tokens and the JWK endpoint stay consistent with that single key.
         return JwtUtil.generateJwkSource(rsaKey);
    }

    /**
     * OAUTH2协议的端点配置
     *
     * @return the ProviderSettings
     */
    @Bean
    public ProviderSettings providerSettings() {
        // Fails startup with a clear message when the issuer property is missing or blank, instead
        // of building settings with no issuer.
        Assert.hasText(issuerUri, "spring.security.oauth2.resourceserver.jwt.issuer-uri不可为空");
        // Only the issuer is set, so all endpoint paths stay at the library defaults; the
        // authorization endpoint path read by both chains comes from here.
        return ProviderSettings.builder()
                .issuer(issuerUri)
                .build();
    }

    /**
     * 需要：先行配置了jpa、数据库支持，否则不启动自动清理过期令牌定时任务
     *
     * @param authenticationService the token service
     * @return the auto clear expired token task
     */
    @Bean
    @ConditionalOnBean({OAuth2AuthenticationService.class})
    public AutoClearExpiredTokenTask autoClearExpiredTokenTask(OAuth2AuthenticationService authenticationService) {
        // 定时清理过期令牌
        return new AutoClearExpiredTokenTask(authenticationService, Duration.ofHours(2));
    }


    // Setter injection stores the provider before bean methods run, and defaultSecurityFilterChain
    // reads it from the field.
    @Autowired
    public void setLoginFilterCustomizers(ObjectProvider<LoginFilterCustomizer<HttpSecurity>> loginFilterCustomizers){
        this.loginFilterCustomizers = loginFilterCustomizers;
    }

    // Builds the claims returned by the OIDC userinfo endpoint for the user behind the current
    // authorization.
    private Function<OidcUserInfoAuthenticationContext, OidcUserInfo> oidcUserInfoMapper(){
        return authenticationContext -> {
            // The authorization is the one found for the access token presented to the userinfo
            // endpoint.
            OAuth2Authorization authorization = authenticationContext.getAuthorization();
            // The library stores the authenticated user in the authorization's attributes under
            // the Principal class name; that stored Authentication is read back here.
            Authentication authentication = authorization.getAttribute(Principal.class.getName());
            Object principal = authentication.getPrincipal();
            // Only the platform's own user type carries mobile, email, user id and tenant id, so
            // the full claim set is built only for it.
            if(principal instanceof GeneralUserDetails){
                GeneralUserDetails userDetails = (GeneralUserDetails) principal;
                // Subject and the USERNAME claim both hold the login name. For example, a user
                // with username alice in tenant 7 yields sub alice, username alice and tenant id
                // 7, plus phone and email from the user record.
                return OidcUserInfo.builder()
                        .subject(userDetails.getUsername())
                        .phoneNumber(userDetails.getUser().getMobile())
                        .email(userDetails.getUser().getEmail())
                        .claim(AuthenticationClaim.USERNAME, userDetails.getUsername())
                        .claim(AuthenticationClaim.USERID, userDetails.getUserId())
                        .claim(AuthenticationClaim.TENANT_ID, userDetails.getTenantId())
                        .build();
            }
            // For any other principal type, only the subject is returned, taken from the principal
            // name recorded on the authorization.
            return OidcUserInfo.builder().subject(authorization.getPrincipalName()).build();
        };
    }

    // Registers the JPA-backed defaults only when Spring Data JPA is on the classpath; each bean
    // inside also steps aside when a bean of its type already exists.
    @ConditionalOnClass(JpaRepository.class)
    static class ConfigOnJpa{
        /**
         * Stores registered clients through the JPA repository and its companion procedure
         * repository.
         */
        @Bean
        @ConditionalOnMissingBean
        public RegisteredClientRepository registeredClientRepository(OAuth2RegisteredClientRepo oAuth2RegisteredClientRepo,
                                                                     OAuth2RegisteredClientRepoProc oAuth2RegisteredClientRepoProc) {

            return new JpaRegisteredClientRepository(oAuth2RegisteredClientRepo, oAuth2RegisteredClientRepoProc);
        }

        /**
         * Depends on whichever RegisteredClientRepository bean is present, so a custom client
         * store is also used when authorizations are loaded.
         */
        @Bean
        @ConditionalOnMissingBean
        public OAuth2AuthorizationService authorizationService(RegisteredClientRepository registeredClientRepository,
                                                               OAuth2AuthenticationRepo oAuth2AuthenticationRepo,
                                                               OAuth2AuthenticationRepoProc oAuth2AuthenticationRepoProc) {
            return new JpaOAuth2AuthorizationService(registeredClientRepository, oAuth2AuthenticationRepo,
                    oAuth2AuthenticationRepoProc);
        }

        /**
         * Consents are resolved against the same client repository, which keeps consents tied to
         * the clients that authorizations use.
         */
        @Bean
        @ConditionalOnMissingBean
        public OAuth2AuthorizationConsentService authorizationConsentService(RegisteredClientRepository registeredClientRepository,
                                                                             OAuth2AuthorizationConsentRepo oAuth2AuthorizationConsentRepo,
                                                                             OAuth2AuthorizationConsentRepoProc oAuth2AuthorizationConsentRepoProc) {
            return new JpaOAuth2AuthorizationConsentService(registeredClientRepository, oAuth2AuthorizationConsentRepo,
                    oAuth2AuthorizationConsentRepoProc);
        }

        /**
         * This bean enables the token-cleanup task above, which is created only when a bean of
         * this type exists.
         */
        @Bean
        @ConditionalOnMissingBean
        public OAuth2AuthenticationService oAuth2AuthenticationService(OAuth2AuthenticationRepoProc repoProcedure){
            // Unlike the services above, this one uses only the procedure repository and does not
            // need the client repository.
            return new JPAOAuth2AuthenticationServiceImpl(repoProcedure);
        }
    }
}
