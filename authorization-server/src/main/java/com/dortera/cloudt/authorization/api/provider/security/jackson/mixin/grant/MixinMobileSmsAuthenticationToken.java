package com.dortera.cloudt.authorization.api.provider.security.jackson.mixin.grant;

import com.dortera.cloudt.authorization.api.provider.security.grant.mobile_sms.MobileSmsAuthenticationToken;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * {@link MobileSmsAuthenticationToken} 的 mixin 类。用于
 * {@link com.fasterxml.jackson.databind.ObjectMapper} 反序列化
 * {@link MobileSmsAuthenticationToken} 对象。
 *
 * <p><b>注意：必须</b>要注册该 mixin 类到 {@link com.fasterxml.jackson.databind.ObjectMapper} 中</p>
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, defaultImpl = MobileSmsAuthenticationToken.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public interface MixinMobileSmsAuthenticationToken {

}
