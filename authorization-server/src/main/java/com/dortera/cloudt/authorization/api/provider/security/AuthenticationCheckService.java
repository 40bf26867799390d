package com.dortera.cloudt.authorization.api.provider.security;

import com.dortera.cloudt.authorization.api.client.token.AbstractCustomAuthenticationToken;
import com.dortera.yst.security.entity.GeneralUserDetails;

import org.springframework.security.core.AuthenticationException;

/**
 * 自定义登录前的检查操作
 *
 * @param <T> 认证令牌
 */
public interface AuthenticationCheckService<T extends AbstractCustomAuthenticationToken> {

    /**
     * 额外的认证检查
     *
     * @param user             用户详情
     * @param authenticationToken 认证令牌
     * @throws AuthenticationException 验证异常
     */
    void additionalAuthenticationChecks(GeneralUserDetails user, T authenticationToken)
            throws AuthenticationException;

}
