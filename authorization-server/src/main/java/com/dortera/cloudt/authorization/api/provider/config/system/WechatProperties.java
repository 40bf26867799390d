package com.dortera.cloudt.authorization.api.provider.config.system;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 微信配置
 */
@Data
@ConfigurationProperties(prefix = "dortera.wechat")
public class WechatProperties {

    /** 应用的appId与secret */
    private Map<String, String> apps = new HashMap<>();

    /** 微信接口地址 */
    private String apiUrl = "https://api.weixin.qq.com";
}
