package com.dortera.cloudt.authorization.api.provider.security.generator.token;

import com.dortera.cloudt.authorization.api.client.model.OAuthToken;

import org.springframework.security.core.Authentication;

/**
 * <p>
 *  Token生成器
 * </p>
 *
 */
public interface TokenGenerator {

    /**
     * 生成token
     *
     * @param authentication 认证信息
     * @return token信息
     */
    OAuthToken generate(Authentication authentication);
}
