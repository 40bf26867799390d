package com.dortera.cloudt.authorization.api.provider;

import org.springframework.security.authentication.AuthenticationProvider;

/**
 * 自定义认证方式
 * <p>特殊提示</p>
 * <li>认证的策略关于 UsernamePasswordAuthenticationToken 的 principal 对象建议统一为一个对象</li>
 * <li>登录方式不管是什么方式，建议在UsernamePasswordAuthenticationToken的 principal存入 UserDetail</li>
 */
public interface CustomAuthenticationProvider extends AuthenticationProvider {
}
