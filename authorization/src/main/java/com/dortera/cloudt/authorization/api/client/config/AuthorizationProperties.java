package com.dortera.cloudt.authorization.api.client.config;

import java.time.Duration;
import java.util.List;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.io.Resource;

/**
 * 认证授权配置
 */
@Data
@ConfigurationProperties(prefix = "dortera.authorization")
public class AuthorizationProperties {

    /** 认证方式：client、oauth2_server等 */
    private String type;

    /** 登录页地址，未认证时跳转 */
    private String loginPage;

    /** token续期时长，为空则不续期 */
    private Duration tokenRenewal;

    /** 同一token续期的最小间隔 */
    private Duration tokenRenewalRate = Duration.ofMinutes(1);

    /** 是否启用csrf */
    private Boolean csrfEnabled;

    /** 角色编码前缀 */
    private String rolePrefix = "ROLE_";

    /** 重定向地址前缀 */
    private String redirectUriPrefix;

    /** token有效期 */
    private Duration tokenTtl;

    /** 签名密钥库，用于构建JwtDecoder */
    private Keystore keystore = new Keystore();

    /** OAuth2客户端 */
    private OAuth2Client oauth2Client;

    /** 外部OAuth2客户端 */
    private List<OAuth2Client> externalOauth2Clients;

    /**
     * Signing keystore. Setting location is what activates the RSAKey and JwtDecoder beans.
     */
    @Data
    public static class Keystore {
        /**
         * Loaded as a Spring Resource, so classpath: and file: forms both work.
         */
        private Resource location;
        /**
         * Defaults to PKCS12. Change it only if the keystore file uses another format.
         */
        private String type = "PKCS12";
        private String password;
        private String alias;
        private String secret;
    }

    /**
     * Connection settings for one OAuth2 client registration.
     */
    @Data
    public static class OAuth2Client {
        private String clientId;
        private String clientSecret;
        private String serverAddress;
        private String clientName;
        private String clientIcon;
        private String userinfoEndpoint;
        private String authorizeEndpoint;
        private String tokenEndpoint;
    }
}
