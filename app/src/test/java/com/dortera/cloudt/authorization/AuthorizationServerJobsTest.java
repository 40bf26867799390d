package com.dortera.cloudt.authorization;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortera.cloudt.authorization.api.client.config.AuthorizationProperties;
import com.dortera.cloudt.authorization.api.client.tool.RedisHelper;
import com.dortera.cloudt.authorization.api.client.util.JwtUtil;
import com.dortera.cloudt.authorization.api.provider.config.system.ConfigProperties;
import com.dortera.cloudt.authorization.api.provider.security.handler.oauth2.server.OAuth2ServerAuthenticationSuccessHandler;
import com.dortera.cloudt.authorization.api.provider.service.OAuth2AuthenticationService;
import com.dortera.yst.system.param.SysUserNewParam;
import com.dortera.yst.system.service.ISysUserService;
import com.jayway.jsonpath.JsonPath;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2AuthorizationCode;
import org.springframework.security.oauth2.core.OAuth2RefreshToken;
import org.springframework.security.oauth2.core.OAuth2TokenType;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.security.web.PortResolverImpl;
import org.springframework.security.web.savedrequest.DefaultSavedRequest;

/**
 * 认证中心：验证码、密码登录、登录用户、OAuth2端点、过期令牌清理
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "dortera.tenant.admin-password=123456")
class AuthorizationServerJobsTest {

    /**
     * client_id:client_secret pair, base64-encoded by basic() for HTTP Basic authentication.
     */
    static final String CLIENT = "client_business:client_business_secret";
    /**
     * The authorize and token requests must send the same redirect_uri.
     */
    static final String REDIRECT_URI = "http://127.0.0.1/authorized";
    /**
     * The default client neither follows redirects nor keeps cookies. Tests therefore read 302
     * Location headers and pass the session cookie by hand.
     */
    final HttpClient http = HttpClient.newHttpClient();

    @LocalServerPort
    int port;
    @Autowired
    RedisHelper redisHelper;
    @Autowired
    RegisteredClientRepository clientRepository;
    @Autowired
    OAuth2AuthorizationService authorizationService;
    @Autowired
    OAuth2AuthenticationService authenticationService;
    @Autowired
    ISysUserService sysUserService;
    @Autowired
    ConfigProperties configProperties;

    @Test
    void captchaIsIssuedAndCheckedOnLogin() throws Exception {
        String captcha = call("GET", "/oauth/login/captcha", null).body();
        assertThat((String) JsonPath.read(captcha, "$.data.img")).startsWith("data:image/");
        String uuid = JsonPath.read(captcha, "$.data.uuid");
        // Reads the expected answer straight from Redis under the captcha's uuid, so the image
        // never has to be read.
        String answer = (String) redisHelper.execute(r -> r.get("yst_authorization:CAPTCHA:LOGIN:" + uuid));
        String form = "login_type=account_pwd&terminal=BACKEND&account=admin&password=password&capuid=" + uuid + "&captcha=";
        // Appending "9" guarantees a wrong answer.
        HttpResponse<String> wrong = call("POST", "/oauth/login", form + answer + "9");
        assertThat(wrong.statusCode()).isEqualTo(401);
        assertThat(wrong.body()).contains("验证码已过期或验证码错误");
        // 验证码一次有效，重新获取
        String uuid2 = JsonPath.read(call("GET", "/oauth/login/captcha", null).body(), "$.data.uuid");
        String answer2 = (String) redisHelper.execute(r -> r.get("yst_authorization:CAPTCHA:LOGIN:" + uuid2));
        HttpResponse<String> ok = call("POST", "/oauth/login", form.replace(uuid, uuid2) + answer2);
        assertThat((String) JsonPath.read(ok.body(), "$.data.access_token")).isNotBlank();
        // 服务端不允许跳过时，captcha_needed=false仍须验证码
        configProperties.getLogin().setCaptchaSkipAllowed(false);
        try {
            for (String login : new String[]{"login_type=account_pwd&account=admin", "login_type=password&username=admin"}) {
                HttpResponse<String> skipped = call("POST", "/oauth/login", login + "&password=password&terminal=BACKEND&captcha_needed=false");
                assertThat(skipped.statusCode()).isEqualTo(401);
                assertThat(skipped.body()).contains("请输入验证码");
            }
        } finally {
            configProperties.getLogin().setCaptchaSkipAllowed(true);
        }
    }

    @Test
    void passwordLoginsIssueJwtAcceptedOnProtectedApiUntilLogout() throws Exception {
        // Both password login forms must behave the same, and each token is logged out before the
        // next form runs.
        for (String form : new String[]{"login_type=account_pwd&account=admin", "login_type=password&username=admin"}) {
            String token = login(form + "&password=password");
            Map<String, Object> claims = JwtUtil.decode(token);
            assertThat(claims).containsEntry("yst_un", "admin").containsEntry("yst_ui", 1L).containsEntry("sub", "admin");
            HttpResponse<String> user = call("GET", "/oauth/user", null, "Authorization", "Bearer " + token);
            assertThat((String) JsonPath.read(user.body(), "$.data.user.username")).isEqualTo("admin");
            // The user endpoint returns the password field, but always empty.
            assertThat((String) JsonPath.read(user.body(), "$.data.user.password")).isEmpty();
            HttpResponse<String> logout = call("POST", "/oauth/logout", null, "Authorization", "Bearer " + token);
            assertThat((String) JsonPath.read(logout.body(), "$.data")).isEqualTo("admin");
            // The JWT has not expired, yet the server rejects it after logout.
            assertThat(call("GET", "/oauth/user", null, "Authorization", "Bearer " + token).statusCode()).isEqualTo(401);
        }
        assertThat(call("GET", "/oauth/user", null).statusCode()).isEqualTo(401);
        HttpResponse<String> wrong = call("POST", "/oauth/login", "login_type=password&username=admin&password=bad&terminal=BACKEND&captcha_needed=false");
        assertThat(wrong.statusCode()).isEqualTo(401);
        assertThat(wrong.body()).contains("用户名或密码不正确");
    }

    @Test
    void terminalIsChecked() throws Exception {
        String form = "login_type=password&password=secret-1&captcha_needed=false&username=";
        // Without a terminal parameter, the login is refused before the credentials count.
        assertThat(call("POST", "/oauth/login", form + "admin").body()).contains("未设置登录终端");
        SysUserNewParam param = new SysUserNewParam();
        // A random 8-character suffix keeps the username unique when the test runs again against
        // the same data.
        param.setUsername("srvtest" + UUID.randomUUID().toString().substring(0, 8));
        param.setEnabled(true);
        sysUserService.create(param, "secret-1");
        // The new user is created without any terminal grant, so the BACKEND login is refused.
        assertThat(call("POST", "/oauth/login", form + param.getUsername() + "&terminal=BACKEND").body()).contains("无权限登录该终端");
    }

    @Test
    void tenantUserLogsInOnlyUnderItsOwnTenant() throws Exception {
        String admin = "Bearer " + login("login_type=password&username=admin&password=password");
        long[] tenants = new long[2];
        // Keeps the last 8 digits of the clock. For example, millis 1700000012345 gives "au12345",
        // tenant codes au123450 and au123451, and contact number 16123450 for i=0.
        String code = "au" + System.currentTimeMillis() % 100000000;
        for (int i = 0; i < 2; i++) {
            String body = "{\"tenantCode\":\"" + code + i + "\",\"tenantName\":\"租户" + code + i + "\",\"adminAccount\":\"adm" + code + i
                    + "\",\"contactNumber\":\"16" + code.substring(2) + i + "\",\"schemaName\":\"s" + code + i + "\",\"enabled\":true}";
            HttpResponse<String> created = call("POST", "/sys/sysTenant/createOne", body, "Authorization", admin, "Content-Type", "application/json");
            tenants[i] = ((Number) JsonPath.read(created.body(), "$.data")).longValue();
        }
        // 123456 is the tenant admin password set by dortera.tenant.admin-password. The username
        // is the admin account of tenants[0].
        String form = "login_type=password&password=123456&terminal=BACKEND&captcha_needed=false&username=adm" + code + "0";
        // Without X-Tenant-Id, the server cannot tell which tenant the account belongs to.
        assertThat(call("POST", "/oauth/login", form).body()).contains("未知站点所属租户");
        // The right credentials under another tenant's id must fail.
        assertThat(call("POST", "/oauth/login", form, "X-Tenant-Id", String.valueOf(tenants[1])).statusCode()).isEqualTo(401);
        HttpResponse<String> own = call("POST", "/oauth/login", form, "X-Tenant-Id", String.valueOf(tenants[0]));
        assertThat(JwtUtil.decode(JsonPath.read(own.body(), "$.data.access_token"))).containsEntry("yst_ti", tenants[0]);
    }

    @Test
    void authorizationCodeWithPkceThroughLoginSession() throws Exception {
        // Two UUIDs joined by "-" make 73 characters, inside the 43–128 range PKCE allows for a
        // verifier.
        String verifier = UUID.randomUUID() + "-" + UUID.randomUUID();
        String authorize = authorizeUri("s1", verifier);
        HttpResponse<String> unauthenticated = call("GET", authorize, null);
        assertThat(unauthenticated.statusCode()).isEqualTo(401);
        // This session cookie holds the saved authorize request. Only the name=value part is kept.
        String cookie = unauthenticated.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        // 登录后回到原授权请求
        HttpResponse<String> login = call("POST", "/oauth/login", loginForm(), "Cookie", cookie);
        assertThat(login.statusCode()).isEqualTo(302);
        String back = login.headers().firstValue("Location").orElseThrow();
        assertThat(back).contains("/oauth2/authorize").contains("state=s1");
        // 登录后会话ID已更换
        cookie = login.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        // Location is an absolute URL, so only the part from /oauth2/ on is replayed against the
        // local port.
        HttpResponse<String> code = call("GET", back.substring(back.indexOf("/oauth2/")), null, "Cookie", cookie);
        String location = code.headers().firstValue("Location").orElseThrow();
        assertThat(location).startsWith(REDIRECT_URI + "?code=").endsWith("&state=s1");
        // The code value sits between "code=" (5 characters) and "&state".
        String codeValue = location.substring(location.indexOf("code=") + 5, location.indexOf("&state"));
        assertTokens(codeValue, verifier);
    }

    @Test
    void authorizationCodeWithPkceThroughState() throws Exception {
        String verifier = UUID.randomUUID() + "-" + UUID.randomUUID();
        String authorize = authorizeUri("s-" + UUID.randomUUID(), verifier);
        // The state value sits between "state=" (6 characters) and "&code_challenge".
        String state = authorize.substring(authorize.indexOf("state=") + 6, authorize.indexOf("&code_challenge"));
        // No cookie is sent in this flow. The login is linked to the authorize request only
        // through state.
        HttpResponse<String> unauthenticated = call("GET", authorize, null, "X-Auth-Redirect", "false");
        assertThat(unauthenticated.statusCode()).isEqualTo(401);
        // 以state登录，授权信息保存后重定向到客户端
        HttpResponse<String> login = call("POST", "/oauth/login", loginForm() + "&state=" + state);
        // Redirects to the bare client URI with no code. The code is fetched by repeating the
        // authorize request.
        assertThat(login.headers().firstValue("Location")).hasValue(REDIRECT_URI);
        HttpResponse<String> code = call("GET", authorize, null, "X-Auth-Redirect", "false");
        assertThat((String) JsonPath.read(code.body(), "$.data.state")).isEqualTo(state);
        assertTokens(JsonPath.read(code.body(), "$.data.code"), verifier);
        // 错误的code_verifier被拒绝
        String other = JsonPath.read(call("GET", authorize, null, "X-Auth-Redirect", "false").body(), "$.data.code");
        // "x" does not hash to the code_challenge, so the exchange fails.
        assertThat(token("grant_type=authorization_code&redirect_uri=" + REDIRECT_URI + "&code=" + other + "&code_verifier=x").statusCode()).isEqualTo(401);
    }

    @Test
    void loginRedirectsBackUnderContextPathWithRedirectPrefix() throws Exception {
        MockHttpServletRequest authorize = new MockHttpServletRequest("GET", "/cloudt/oauth2/authorize");
        authorize.setContextPath("/cloudt");
        authorize.setServletPath("/oauth2/authorize");
        authorize.setQueryString("state=s1");
        MockHttpServletRequest login = new MockHttpServletRequest("POST", "/cloudt/oauth/login");
        // Saved under the session attribute Spring Security's request cache reads, as if an
        // earlier authorize request had been interrupted by login.
        login.getSession().setAttribute("SPRING_SECURITY_SAVED_REQUEST", new DefaultSavedRequest(authorize, new PortResolverImpl()));
        AuthorizationProperties properties = new AuthorizationProperties();
        properties.setRedirectUriPrefix("https://auth.example.com");
        MockHttpServletResponse response = new MockHttpServletResponse();
        new OAuth2ServerAuthenticationSuccessHandler("/oauth2/authorize", properties, null, null, null).onAuthenticationSuccess(login, response, null);
        // Expected URL is the prefix, then context path /cloudt, then servlet path, then the query
        // string.
        assertThat(response.getRedirectedUrl()).isEqualTo("https://auth.example.com/cloudt/oauth2/authorize?state=s1");
    }

    @Test
    void registeredClientUpdateIsSeenAfterLookup() {
        // Random ids keep reruns from colliding with clients saved earlier.
        RegisteredClient client = RegisteredClient.withId(UUID.randomUUID().toString()).clientId("c-" + UUID.randomUUID()).clientSecret("secret")
                .authorizationGrantType(AuthorizationGrantType.CLIENT_CREDENTIALS).redirectUri("http://127.0.0.1/a").build();
        clientRepository.save(client);
        assertThat(clientRepository.findById(client.getId()).getRedirectUris()).containsExactly("http://127.0.0.1/a");
        assertThat(clientRepository.findByClientId(client.getClientId()).getRedirectUris()).containsExactly("http://127.0.0.1/a");
        // Same id, new redirect URI. Lookups by id and by clientId must both show the change.
        clientRepository.save(RegisteredClient.from(client).redirectUris(uris -> uris.clear()).redirectUri("http://127.0.0.1/b").build());
        assertThat(clientRepository.findById(client.getId()).getRedirectUris()).containsExactly("http://127.0.0.1/b");
        assertThat(clientRepository.findByClientId(client.getClientId()).getRedirectUris()).containsExactly("http://127.0.0.1/b");
    }

    @Test
    void clientCredentialsIntrospectRevokeAndMetadata() throws Exception {
        HttpResponse<String> issued = token("grant_type=client_credentials&scope=all");
        String accessToken = JsonPath.read(issued.body(), "$.data.access_token");
        // With client_credentials, the subject is the client id.
        assertThat(JwtUtil.decode(accessToken)).containsEntry("sub", "client_business");
        assertThat(introspect(accessToken)).contains("\"active\":true").contains("\"client_id\":\"client_business\"");
        assertThat(call("POST", "/oauth2/revoke", "token=" + accessToken, "Authorization", basic()).statusCode()).isEqualTo(200);
        // Introspection reports the token inactive once it is revoked.
        assertThat(introspect(accessToken)).contains("\"active\":false");

        String jwks = call("GET", "/oauth2/jwks", null).body();
        assertThat((String) JsonPath.read(jwks, "$.keys[0].kty")).isEqualTo("RSA");
        for (String path : new String[]{"/.well-known/oauth-authorization-server", "/.well-known/openid-configuration"}) {
            String metadata = call("GET", path, null).body();
            assertThat((String) JsonPath.read(metadata, "$.token_endpoint")).endsWith("/oauth2/token");
            assertThat((String) JsonPath.read(metadata, "$.jwks_uri")).endsWith("/oauth2/jwks");
        }
    }

    @Test
    void expiredTokenCleanupRemovesOnlyExpiredAuthorizations() {
        // Tokens below are issued at past-60 s and expire at past, so they expired 60 s ago.
        // future is one hour ahead.
        Instant past = Instant.now().minusSeconds(60);
        Instant future = Instant.now().plusSeconds(3600);
        OAuth2AccessToken expiredAccess = new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER, "x-" + UUID.randomUUID(), past.minusSeconds(60), past);
        OAuth2Authorization refreshExpired = authorization().token(expiredAccess)
                .token(new OAuth2RefreshToken("r-" + UUID.randomUUID(), past.minusSeconds(60), past)).build();
        OAuth2Authorization accessExpired = authorization()
                .token(new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER, "a-" + UUID.randomUUID(), past.minusSeconds(60), past)).build();
        OAuth2Authorization codeExpired = authorization().token(new OAuth2AuthorizationCode("c-" + UUID.randomUUID(), past.minusSeconds(60), past)).build();
        // The code and access token have expired, and only the refresh token is still valid. That
        // alone must keep the authorization.
        OAuth2Authorization live = authorization().token(new OAuth2AuthorizationCode("l-" + UUID.randomUUID(), past.minusSeconds(60), past))
                .token(expiredAccess).token(new OAuth2RefreshToken("lr-" + UUID.randomUUID(), past, future)).build();
        for (OAuth2Authorization authorization : new OAuth2Authorization[]{refreshExpired, accessExpired, codeExpired, live}) {
            authorizationService.save(authorization);
        }
        authenticationService.deleteAllExpiredToken();
        assertThat(authorizationService.findById(refreshExpired.getId())).isNull();
        assertThat(authorizationService.findById(accessExpired.getId())).isNull();
        assertThat(authorizationService.findById(codeExpired.getId())).isNull();
        // Looked up by refresh token value rather than by id.
        assertThat(authorizationService.findByToken(live.getRefreshToken().getToken().getTokenValue(), OAuth2TokenType.REFRESH_TOKEN)).isNotNull();
    }

    private OAuth2Authorization.Builder authorization() {
        // client_business must already be in the repository, or the builder gets a null client.
        return OAuth2Authorization.withRegisteredClient(clientRepository.findByClientId("client_business"))
                .id(UUID.randomUUID().toString()).principalName("admin").authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE);
    }

    /** 授权码换取令牌，刷新令牌，以令牌查询userinfo */
    private void assertTokens(String code, String verifier) throws Exception {
        HttpResponse<String> issued = token("grant_type=authorization_code&redirect_uri=" + REDIRECT_URI + "&code=" + code + "&code_verifier=" + verifier);
        String accessToken = JsonPath.read(issued.body(), "$.data.access_token");
        assertThat(JwtUtil.decode(accessToken)).containsEntry("yst_un", "admin").containsEntry("yst_ui", 1L);
        String userinfo = call("GET", "/userinfo", null, "Authorization", "Bearer " + accessToken).body();
        assertThat(userinfo).contains("\"sub\":\"admin\"").contains("\"yst_un\":\"admin\"").contains("\"yst_ui\":1");
        HttpResponse<String> refreshed = token("grant_type=refresh_token&refresh_token=" + JsonPath.read(issued.body(), "$.data.refresh_token"));
        assertThat(JwtUtil.decode(JsonPath.read(refreshed.body(), "$.data.access_token"))).containsEntry("yst_un", "admin");
    }

    private String authorizeUri(String state, String verifier) throws Exception {
        // S256 challenge is the unpadded base64url SHA-256 of the ASCII verifier. The 32-byte
        // digest gives 43 characters.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return "/oauth2/authorize?response_type=code&client_id=client_business&scope=openid%20all&redirect_uri=" + REDIRECT_URI
                + "&state=" + state + "&code_challenge=" + Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
                + "&code_challenge_method=S256";
    }

    private String loginForm() {
        return "login_type=account_pwd&account=admin&password=password&terminal=BACKEND&captcha_needed=false";
    }

    private String login(String form) throws Exception {
        // Adds the terminal and skips the captcha, so callers pass only the login type and
        // credentials.
        HttpResponse<String> response = call("POST", "/oauth/login", form + "&terminal=BACKEND&captcha_needed=false");
        // Shows the response body when the status check fails.
        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
        return JsonPath.read(response.body(), "$.data.access_token");
    }

    private HttpResponse<String> token(String form) throws Exception {
        return call("POST", "/oauth2/token", form, "Authorization", basic());
    }

    private String introspect(String token) throws Exception {
        return call("POST", "/oauth2/introspect", "token=" + token, "Authorization", basic()).body();
    }

    private String basic() {
        return "Basic " + Base64.getEncoder().encodeToString(CLIENT.getBytes(StandardCharsets.UTF_8));
    }

    private HttpResponse<String> call(String method, String path, String form, String... headers) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        // Headers come as name/value pairs, and builder.headers throws on an odd count.
        if (headers.length > 0) {
            builder.headers(headers);
        }
        // Form encoding is added unless the caller already set a Content-Type, as the JSON tenant
        // request does.
        if (form != null && !String.join(",", headers).contains("Content-Type")) {
            builder.header("Content-Type", "application/x-www-form-urlencoded");
        }
        builder.method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }
}
