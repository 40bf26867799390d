/*
 * Callback, obtained through an `ObjectProvider`, that lets other beans adjust a
 * `LoginFilterSecurityConfigurer` during both its `init` and `configure` phases.
 */
package com.dortera.cloudt.authorization.api.provider.security.configurer.support;

import com.dortera.cloudt.authorization.api.provider.security.configurer.LoginFilterSecurityConfigurer;

import org.springframework.security.config.annotation.web.HttpSecurityBuilder;

/**
 * 用户认证配置器
 *
 *
 */
@FunctionalInterface
public interface LoginFilterCustomizer<H extends HttpSecurityBuilder<H>> {

    void customizer(final LoginFilterSecurityConfigurer<H> configurer);
}
