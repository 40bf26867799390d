package com.dortera.cloudt.authorization.api.provider.provider.wechat.param;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * 微信用户信息
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class WechatUserInfo {
    /**
     * Only openid is read; other response fields are dropped.
     */
    private String openid;
}
