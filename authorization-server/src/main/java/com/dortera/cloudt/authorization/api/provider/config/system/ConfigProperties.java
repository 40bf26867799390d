package com.dortera.cloudt.authorization.api.provider.config.system;

import java.time.Duration;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 认证中心系统配置
 */
@Data
@ConfigurationProperties(prefix = "dortera.system")
public class ConfigProperties {

    /** 登录相关配置 */
    private LoginProperties login = new LoginProperties();

    /** 短信验证码配置 */
    private Sms sms = new Sms();

    /**
     * In formatContent, {1} is documented as the validity in seconds. With the default ttl of five
     * minutes, that value corresponds to 300.
     */
    @Data
    public static class Sms {
        /** 验证码长度 */
        private int captchaLength = 6;
        /** 短信内容，{0}为验证码，{1}为有效期秒数 */
        private String formatContent = "您的验证码为{0}，{1}秒内有效。";
        /** 有效期 */
        private Duration ttl = Duration.ofMinutes(5);
        /** 测试模式：不发送短信，直接返回验证码 */
        private Boolean test = false;
    }
}
