package com.dortera.cloudt.authorization.sdk.config;

import com.dortera.cloudt.authorization.sdk.common.SsoAccountType;

import java.util.Collection;
import java.util.Set;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 认证服务SDK配置
 */
@Data
@ConfigurationProperties(prefix = "dortera.authorization.sdk")
public class AuthorizationSdkProperties {

    /** 当前服务是否是认证服务端 */
    private Boolean server = false;

    /** 认证服务地址 */
    private String authServer;

    /**
     * Created with a default instance so getSso() starts non-null even when no sso.* keys are
     * configured.
     */
    private Sso sso = new Sso();

    @Data
    public static class Sso {
        /** 单点认证地址 */
        private String authorizeEndpoint;
        /** 单点注销地址 */
        private String authorizeRevokeEndpoint;
        /** ticket写入cookie的域名 */
        private Set<String> cookieDomains;
        /**
         * These two flags apply to the ticket cookie. HttpOnly is on and Secure is off unless they
         * are configured.
         */
        private Boolean cookieHttpOnly = true;
        private Boolean cookieSecure = false;
        /** 单点登录的客户端地址，注销时通知 */
        private Collection<String> clientAddress;
        /** 生成ticket的账号类型 */
        private SsoAccountType accountType = SsoAccountType.USER_NAME;
    }
}
