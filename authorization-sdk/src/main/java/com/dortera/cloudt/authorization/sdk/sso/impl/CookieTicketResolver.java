/*
 * Cookie-backed ticket storage. Reading checks the request parameter, then the header, then the
 * cookie, and stops at the first one present. Saving and clearing each write one cookie per
 * configured domain. Domains, HttpOnly and Secure are read from the SSO properties on every call,
 * so nothing but the properties object is held.
 */
package com.dortera.cloudt.authorization.sdk.sso.impl;

import com.dortera.cloudt.authorization.sdk.common.SdkConstants;
import com.dortera.cloudt.authorization.sdk.config.AuthorizationSdkProperties;
import com.dortera.cloudt.authorization.sdk.sso.TicketResolver;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 客户端认证ticket解析器 - 默认Cookie存储
 */
public class CookieTicketResolver implements TicketResolver {

    private static final Logger logger = LoggerFactory.getLogger(CookieTicketResolver.class);

    private final AuthorizationSdkProperties sdkProperties;

    public CookieTicketResolver(AuthorizationSdkProperties sdkProperties) {
        this.sdkProperties = sdkProperties;
    }

    @Override
    public String obtain(HttpServletRequest request) {
        // Precedence example: a request with ?ticket=a and cookie cloudt_ticket=b yields a; blank
        // values count as absent and fall through to the next source.
        String ticket = request.getParameter(SdkConstants.PARAM_SSO_TICKET);
        if (StringUtils.hasText(ticket)) {
            return ticket;
        }

        ticket = request.getHeader(SdkConstants.HEADER_SSO_TICKET);
        if (StringUtils.hasText(ticket)) {
            return ticket;
        }

        final Cookie[] cookies = request.getCookies();
        // getCookies returns null when the request carries no cookies, so both null and empty end
        // in null.
        if (cookies == null || cookies.length == 0) {
            return null;
        }
        for (final Cookie cookie : cookies) {
            // The first cookie with the ticket name wins, even if its value is empty.
            if (SdkConstants.COOKIE_SSO_TICKET.equals(cookie.getName())) {
                logger.info("获取到ticket");
                return cookie.getValue();
            }
        }
        return null;
    }

    @Override
    public void save(HttpServletRequest request, HttpServletResponse response, String ticket) {
        AuthorizationSdkProperties.Sso sso = sdkProperties.getSso();
        writeToCookie(ticket, sso.getCookieDomains(), sso.getCookieHttpOnly(), sso.getCookieSecure(), response);
    }

    @Override
    public void clear(HttpServletRequest request, HttpServletResponse response) {
        clearCookie(sdkProperties.getSso().getCookieDomains(), response);
    }

    private void writeToCookie(String ticket, Set<String> domains, boolean httpOnly, boolean secure, HttpServletResponse response) {
        // With no domains configured nothing is written and the ticket is not persisted, yet the
        // caller still goes on as if it had been saved.
        if (CollectionUtils.isEmpty(domains)) {
            logger.error("sso ticket写入cookie失败，域名未配置");
            return;
        }

        List<Cookie> cookies = domains.stream().map(t -> {
            Cookie ticketCookie = new Cookie(SdkConstants.COOKIE_SSO_TICKET, ticket);
            ticketCookie.setDomain(t);
            // No max-age is set, so the Servlet default of -1 makes this a session cookie that
            // ends when the browser closes.
            ticketCookie.setPath("/");
            ticketCookie.setHttpOnly(httpOnly);
            ticketCookie.setSecure(secure);
            return ticketCookie;
        }).collect(Collectors.toList());
        for (Cookie cookie : cookies) {
            response.addCookie(cookie);
        }
    }

    private void clearCookie(Set<String> domains, HttpServletResponse response) {
        // With no domains configured no deletion cookies are sent, so a ticket cookie already in
        // the browser stays.
        if (CollectionUtils.isEmpty(domains)) {
            logger.error("sso ticket清理cookie失败，域名未配置");
            return;
        }

        List<Cookie> cookies = domains.stream().map(t -> {
            // The browser drops a cookie only when name, domain and path match the saved one,
            // hence the same "/" path and domains as in writeToCookie; max-age 0 asks for
            // immediate removal.
            Cookie ticketCookie = new Cookie(SdkConstants.COOKIE_SSO_TICKET, null);
            ticketCookie.setDomain(t);
            ticketCookie.setPath("/");
            ticketCookie.setMaxAge(0);
            return ticketCookie;
        }).collect(Collectors.toList());
        for (Cookie cookie : cookies) {
            response.addCookie(cookie);
        }
    }
}
