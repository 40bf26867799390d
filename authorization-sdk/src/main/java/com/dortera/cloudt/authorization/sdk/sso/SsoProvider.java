/*
 * Hook through which an application plugs its own login into the SSO filter: reporting an existing
 * session, turning a verified ticket into its authentication, and dropping its token on logout.
 */
package com.dortera.cloudt.authorization.sdk.sso;

import com.dortera.cloudt.authorization.sdk.common.TicketAuthentication;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;

/**
 * 单点认证服务定义
 */
public interface SsoProvider {

    /**
     * 判断当前请求是否已认证
     */
    default boolean isAuthenticated(final HttpServletRequest request) {
        // The default reports no session, so the filter always goes on to resolve the ticket.
        return false;
    }

    /**
     * 单点认证
     *
     * @param authentication sso token认证信息
     * @return 认证后的状态
     * @throws AuthenticationException
     */
    TicketAuthentication authentication(HttpServletRequest request, HttpServletResponse response,
                                        TicketAuthentication authentication) throws AuthenticationException;

    /**
     * Called on every revoke request before the ticket is checked, so ticket may be null or blank.
     */
    void clearToken(HttpServletRequest request, HttpServletResponse response, String ticket);
}
