package com.dortera.cloudt.authorization.api.provider.security.jackson.mixin.grant;

import com.dortera.cloudt.authorization.api.provider.security.grant.wx_minapp.WechatOpenidAuthenticationToken;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * {@link WechatOpenidAuthenticationToken} 的 mixin 类。用于
 * {@link com.fasterxml.jackson.databind.ObjectMapper} 反序列化
 * {@link WechatOpenidAuthenticationToken} 对象。
 *
 * <p><b>注意：必须</b>要注册该 mixin 类到 {@link com.fasterxml.jackson.databind.ObjectMapper} 中</p>
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, defaultImpl = WechatOpenidAuthenticationToken.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public interface MixinWechatOpenidAuthenticationToken {

}
