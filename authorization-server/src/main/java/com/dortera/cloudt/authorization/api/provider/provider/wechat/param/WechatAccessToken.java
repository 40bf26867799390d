package com.dortera.cloudt.authorization.api.provider.provider.wechat.param;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * 微信网页授权access_token
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class WechatAccessToken {
    /**
     * Unknown fields are ignored, so an error body still parses and leaves accessToken null.
     */
    @JsonProperty("access_token")
    private String accessToken;
    private String openid;
}
