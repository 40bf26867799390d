package com.dortera.cloudt.authorization.api.provider.security.jackson.mixin.grant;

import com.dortera.cloudt.authorization.api.provider.security.grant.account_pwd.AccountPasswordAuthenticationToken;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * {@link AccountPasswordAuthenticationToken} 的 mixin 类，需注册到 ObjectMapper 中
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, defaultImpl = AccountPasswordAuthenticationToken.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public interface MixinAccountPasswordAuthenticationToken {

}
