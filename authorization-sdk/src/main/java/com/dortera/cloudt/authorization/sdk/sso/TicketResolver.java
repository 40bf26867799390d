/*
 * Strategy for reading, storing and removing the SSO ticket of a request; the filter reads it on
 * both authorize and revoke.
 */
package com.dortera.cloudt.authorization.sdk.sso;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 客户端认证ticket解析器
 */
public interface TicketResolver {
    /**
     * 获取ticket
     */
    String obtain(HttpServletRequest request);


    /**
     * 保存ticket
     */
    void save(HttpServletRequest request, HttpServletResponse response, String ticket);

    /**
     * The filter calls this only on revoke, and only when a ticket was found.
     */
    void clear(HttpServletRequest request, HttpServletResponse response);
}
