package com.dortera.cloudt.authorization;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortera.cloudt.authorization.api.client.client.config.OAuthClientProperties;
import com.dortera.cloudt.authorization.api.client.config.AuthorizationProperties;
import com.dortera.cloudt.authorization.api.client.client.service.AuthServerRequestHolder;
import com.dortera.cloudt.authorization.api.client.model.OAuthToken;
import com.dortera.cloudt.authorization.api.client.tool.RedisHelper;
import com.dortera.cloudt.authorization.api.client.util.JwtUtil;
import com.dortera.cloudt.authorization.api.provider.provider.oauth2.client.OAuth2ClientProvider;
import com.dortera.cloudt.stubs.messenger.MessengerStandIn;
import com.dortera.cloudt.stubs.wechat.WechatStandIn;
import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.common.constant.Terminal;
import com.dortera.yst.coord.messenger.sender.provider.param.GeneralDubboCarrier;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.JsonPath;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.UUID;

import org.apache.dubbo.config.spring.context.annotation.DubboComponentScan;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * 认证中心的其它登录方式（手机号、微信、client_user）、员工信息、单点登录、外部OAuth2客户端；
 * 消息服务、组织服务、微信接口由stubs中的替身提供，外部OAuth2服务端即本应用。
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {"server.port=18380",
        "dortera.system.login.required-support-employee=true", "dortera.wechat.apps.wxapp1=wxsecret",
        "dortera.authorization.sdk.server=false", "dortera.authorization.sdk.auth-server=" + AuthorizationServerLoginTypesTest.BASE,
        "dortera.authorization.sdk.sso.authorize-endpoint=/sso/authorize", "dortera.authorization.sdk.sso.authorize-revoke-endpoint=/sso/revoke",
        "dortera.authorization.sdk.sso.cookie-domains=localhost",
        "dortera.authorization.external-oauth2-clients[0].client-id=client_business",
        "dortera.authorization.external-oauth2-clients[0].client-secret=client_business_secret",
        "dortera.authorization.external-oauth2-clients[0].server-address=" + AuthorizationServerLoginTypesTest.BASE})
class AuthorizationServerLoginTypesTest {

    // A fixed port, because the SDK and external-client properties above must point at this same
    // application before it starts.
    static final String BASE = "http://127.0.0.1:18380";
    static final String MOBILE = "13800000001";
    final HttpClient http = HttpClient.newHttpClient();

    @Autowired
    JdbcTemplate jdbcTemplate;
    @Autowired
    RedisHelper redisHelper;
    @Autowired
    ObjectMapper objectMapper;
    @Autowired
    OAuth2ClientProvider oAuth2ClientProvider;
    @Autowired
    OAuthClientProperties oAuthClientProperties;
    @Autowired
    AuthorizationProperties authorizationProperties;

    @DynamicPropertySource
    static void wechatApi(DynamicPropertyRegistry registry) throws Exception {
        // Started before the context is created, so the returned address can be registered as the
        // WeChat API URL.
        String address = WechatStandIn.start(0);
        registry.add("dortera.wechat.api-url", () -> address);
    }

    @Test
    void mobileLoginsWithSmsCodeAndEmployeeInfo() throws Exception {
        // Gives admin (id 1) the test mobile number.
        jdbcTemplate.update("update sys_user set mobile = ? where id = 1", MOBILE);
        // Clears any code left from an earlier run. Otherwise the send is refused as too frequent.
        redisHelper.execute(r -> {
            r.del("yst_authorization:SMS_CODE:LOGIN:" + MOBILE);
            return null;
        });
        assertThat(call("GET", "/oauth/login/captcha/sms?mobile=" + MOBILE, null).body()).contains("\"success\":true");
        GeneralDubboCarrier sms = MessengerStandIn.RECEIVED.get(MessengerStandIn.RECEIVED.size() - 1);
        assertThat(sms.getTos()).containsExactly(MOBILE);
        assertThat(sms.getTransType()).isEqualTo("SMS");
        // Takes the word between "为" and "，" in the SMS text as the code.
        String code = sms.getPureContent().replaceAll(".*为(\\w+)，.*", "$1");
        // 有效期内不可重发，错误验证码被拒绝
        assertThat(call("GET", "/oauth/login/captcha/sms?mobile=" + MOBILE, null).body()).contains("验证码发送过于频繁");
        String form = "login_type=mobile_sms&mobile=" + MOBILE + "&sms_code=";
        assertThat(call("POST", "/oauth/login", form + "WRONG1&terminal=BACKEND").body()).contains("验证码已过期或验证码错误");
        String token = login(form + code);
        // 员工信息来自组织服务
        String user = call("GET", "/oauth/user", null, "Authorization", "Bearer " + token).body();
        assertThat((Integer) JsonPath.read(user, "$.data.securityOrgUserEmpBuDTO.empId")).isEqualTo(1001);
        assertThat(JwtUtil.decode(login("login_type=mobile_pwd&password=password&mobile=" + MOBILE))).containsEntry("yst_un", "admin");
    }

    @Test
    void wechatLoginsByOpenidAndByCode() throws Exception {
        jdbcTemplate.update("update sys_user set wechat_openid = 'wx-openid-admin' where id = 1");
        assertThat(JwtUtil.decode(login("login_type=wx_minapp&wx_openid=wx-openid-admin"))).containsEntry("yst_un", "admin");
        WechatStandIn.CODES.put("wx-code-1", "wx-openid-admin");
        String form = "login_type=wx_minapp&wx_appid=wxapp1&wx_code=wx-code-1";
        assertThat(JwtUtil.decode(login(form))).containsEntry("yst_un", "admin");
        // This is the same request that just succeeded, now sent a second time with wx-code-1, and
        // it must fail.
        assertThat(call("POST", "/oauth/login", form + "&terminal=BACKEND").statusCode()).isEqualTo(401);
    }

    @Test
    void clientUserByLoginAndByTokenGrant() throws Exception {
        String form = "login_type=client_user&username=admin&client_id=client_business&client_secret=";
        assertThat(JwtUtil.decode(login(form + "client_business_secret"))).containsEntry("yst_un", "admin");
        assertThat(call("POST", "/oauth/login", form + "bad&terminal=BACKEND").body()).contains("客户端认证失败");
        OAuthClientProperties otherSecret = new OAuthClientProperties();
        otherSecret.setClientSecret("bad");
        // A wrong secret gives an unsuccessful result, not an exception.
        assertThat(new AuthServerRequestHolder(otherSecret, BASE, objectMapper).getAccessToken("admin", Terminal.BACKEND).block().isSuccess()).isFalse();
        ApiResult<OAuthToken> granted = new AuthServerRequestHolder(oAuthClientProperties, BASE, objectMapper)
                .getAccessToken("admin", Terminal.BACKEND).block();
        String token = granted.getData().getAccessToken();
        assertThat(JwtUtil.decode(token)).containsEntry("yst_un", "admin");
        assertThat(call("GET", "/oauth/user", null, "Authorization", "Bearer " + token).body()).contains("\"username\":\"admin\"");
    }

    @Test
    void ssoFilterLogsInFromServerTicketAndLogsOut() throws Exception {
        HttpResponse<String> login = call("POST", "/oauth/login", "login_type=account_pwd&account=admin&password=password&terminal=BACKEND&captcha_needed=false");
        // Login sets several cookies. Only cloudt_ticket is used for SSO.
        String cookie = login.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("cloudt_ticket=")).findFirst().orElseThrow().split(";")[0];
        assertThat(call("GET", "/sso/authorize", null, "Cookie", cookie).body()).contains("\"authorized\":true");
        HttpResponse<String> revoke = call("GET", "/sso/revoke", null, "Cookie", cookie);
        // The revoke call itself answers 401, and the ticket is rejected afterwards.
        assertThat(revoke.statusCode()).isEqualTo(401);
        assertThat(call("GET", "/sso/authorize", null, "Cookie", cookie).statusCode()).isEqualTo(401);
    }

    @Test
    void externalOAuth2ClientTurnsCodeIntoToken() throws Exception {
        String verifier = UUID.randomUUID() + "-" + UUID.randomUUID();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        String state = "ext-" + UUID.randomUUID();
        String authorize = "/oauth2/authorize?response_type=code&client_id=client_business&scope=all&redirect_uri=http://127.0.0.1/authorized&state="
                + state + "&code_challenge=" + Base64.getUrlEncoder().withoutPadding().encodeToString(digest) + "&code_challenge_method=S256";
        // Saves the authorize request under state. Its response is not needed.
        call("GET", authorize, null, "X-Auth-Redirect", "false");
        call("POST", "/oauth/login", "login_type=account_pwd&account=admin&password=password&terminal=BACKEND&captcha_needed=false&state=" + state);
        String code = JsonPath.read(call("GET", authorize, null, "X-Auth-Redirect", "false").body(), "$.data.code");
        // External client config loads asynchronously. Poll at most 50 × 200 ms = 10 s.
        for (int i = 0; i < 50 && oAuth2ClientProvider.getClientConfig("client_business") == null; i++) {
            Thread.sleep(200);
        }
        ApiResult<OAuthToken> token = oAuth2ClientProvider.code2AccessToken("client_business", code, "http://127.0.0.1/authorized", verifier);
        assertThat(JwtUtil.decode(token.getData().getAccessToken())).containsEntry("sub", "admin");
        // 配置加载完成前查询过设置，加载后设置含外部客户端
        OAuth2ClientProvider provider = new OAuth2ClientProvider(authorizationProperties);
        assertThat(provider.getSettings().getExternalClients()).isEmpty();
        provider.run(null);
        for (int i = 0; i < 50 && provider.getSettings().getExternalClients().isEmpty(); i++) {
            Thread.sleep(200);
        }
        assertThat(provider.getSettings().getExternalClients()).extracting("clientId").containsExactly("client_business");
    }

    @TestConfiguration
    @DubboComponentScan("com.dortera.cloudt.stubs")
    static class StandIns {
    }

    private String login(String form) throws Exception {
        HttpResponse<String> response = call("POST", "/oauth/login", form + "&terminal=BACKEND");
        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
        return JsonPath.read(response.body(), "$.data.access_token");
    }

    private HttpResponse<String> call(String method, String path, String form, String... headers) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(BASE + path));
        if (headers.length > 0) {
            builder.headers(headers);
        }
        // Always form-encoded, because every body in this class is a form.
        if (form != null) {
            builder.header("Content-Type", "application/x-www-form-urlencoded");
        }
        builder.method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }
}
