/*
 * Optional login check that rejects a user whose allowed terminal list does not include the
 * terminal carried by the authentication token. The check runs only when terminal checking is
 * switched on in the login configuration, and any failure is an AuthorizationException.
 */
package com.dortera.cloudt.authorization.api.provider.security.impl;

import com.dortera.cloudt.authorization.api.client.common.AuthorizationException;
import com.dortera.cloudt.authorization.api.client.token.AbstractCustomAuthenticationToken;
import com.dortera.cloudt.authorization.api.provider.config.system.ConfigProperties;
import com.dortera.cloudt.authorization.api.provider.security.AuthenticationCheckService;
import com.dortera.yst.common.constant.Terminal;
import com.dortera.yst.security.entity.GeneralUserDetails;

import java.util.List;

import org.springframework.security.core.AuthenticationException;
import org.springframework.util.CollectionUtils;

/**
 * 登录认证检测，检测登录终端是否匹配
 */
public class DefaultAuthenticationCheckServiceImpl<T extends AbstractCustomAuthenticationToken<T>>
        implements AuthenticationCheckService<T> {

    private final ConfigProperties configProperties;

    public DefaultAuthenticationCheckServiceImpl(ConfigProperties configProperties) {
        this.configProperties = configProperties;
    }


    @Override
    public void additionalAuthenticationChecks(GeneralUserDetails userDetails,
                                               T authentication) throws AuthenticationException {
        Boolean terminalEnabled = configProperties.getLogin().getTerminalEnabled();
        // Null and false both disable the check, so it must be turned on explicitly.
        if (terminalEnabled == null || !terminalEnabled) {
            return;
        }
        Terminal terminal = authentication.getTerminal();
        // Once enabled, a token without a terminal is rejected rather than let through.
        if (null == terminal) {
            throw new AuthorizationException("未设置登录终端");
        }
        List<Terminal> terminals = userDetails.getUser().getTerminals();
        // A null or empty list means the user may use no terminal; testing it first also keeps
        // contains from being called on null.
        if (CollectionUtils.isEmpty(terminals)) {
            throw new AuthorizationException("无权限登录该终端");
        }
        // Matched with equals, e.g. a BACKEND token against a list without BACKEND is refused.
        if (!terminals.contains(terminal)) {
            throw new AuthorizationException("无权限登录该终端");
        }
    }
}
