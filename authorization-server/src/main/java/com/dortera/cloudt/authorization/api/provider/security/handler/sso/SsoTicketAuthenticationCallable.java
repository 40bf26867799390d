/*
 * Issues and revokes single sign-on tickets around login and logout. On login, a ticket is
 * produced for principals of type GeneralUserDetails. It is generated locally when this process is
 * the authorization server, or requested from the configured auth server otherwise. The ticket is
 * then handed to the ticket resolver to save on the response. On logout, the ticket read from the
 * request is cleared on the caller thread. Its removal and the logout calls to each configured
 * client address then run asynchronously, and their failures are only logged.
 */
package com.dortera.cloudt.authorization.api.provider.security.handler.sso;

import com.dortera.cloudt.authorization.api.client.config.support.AuthenticationCallable;
import com.dortera.cloudt.authorization.api.provider.security.generator.ticket.TicketGenerator;
import com.dortera.cloudt.authorization.sdk.config.AuthorizationSdkProperties;
import com.dortera.cloudt.authorization.sdk.sso.TicketResolver;
import com.dortera.cloudt.authorization.sdk.util.AuthorizationServerHelper;
import com.dortera.yst.security.entity.GeneralUserDetails;
import com.dortera.yst.system.vo.SysUserDTO;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 单点登录实现AuthenticationCallable
 */
public class SsoTicketAuthenticationCallable implements AuthenticationCallable {

    private static final Logger log = LogManager.getLogger(SsoTicketAuthenticationCallable.class);

    private final AuthorizationSdkProperties sdkProperties;

    private final TicketGenerator ticketGenerator;

    private final TicketResolver ticketResolver;

    /**
     * Shared instance from getInstance rather than an injected bean; it performs the remote ticket
     * generation and client logout calls.
     */
    private final AuthorizationServerHelper authorizationServerHelper = AuthorizationServerHelper.getInstance();

    public SsoTicketAuthenticationCallable(AuthorizationSdkProperties sdkProperties,
                                           TicketGenerator ticketGenerator,
                                           TicketResolver ticketResolver) {
        this.sdkProperties = sdkProperties;
        this.ticketGenerator = ticketGenerator;
        this.ticketResolver = ticketResolver;
    }

    @Override
    public void onLogin(HttpServletRequest request,
                        HttpServletResponse response,
                        String token,
                        Authentication authentication) throws IOException, ServletException {
        // Principals of any other type get no ticket, and login continues without error.
        if (authentication.getPrincipal() instanceof GeneralUserDetails) {
            writeTicket(request, response, (GeneralUserDetails) authentication.getPrincipal());
        }
    }

    @Override
    public void onLogout(HttpServletRequest request,
                         HttpServletResponse response,
                         String token,
                         Object principal) {
        String ticket = ticketResolver.obtain(request);
        // Without a ticket there is nothing to clear or revoke, so no client is notified either.
        if (!StringUtils.hasText(ticket)) {
            log.info("没有单点登录ticket");
            return;
        }
        // Cleared before going async because the request and response may only be used while the
        // request is in progress; the lambda captures just the ticket string.
        ticketResolver.clear(request, response);
        // runAsync without an executor uses the common fork-join pool, so onLogout returns before
        // the ticket is removed or any client is called.
        CompletableFuture.runAsync(() -> {
           // Caught separately so that a failed removal still lets the clients be notified below.
           try {
               // 由授权服务端进行ticket注销
               ticketGenerator.remove(ticket);
           } catch (Exception e) {
               log.error("ticket删除异常", e);
           }
           if (CollectionUtils.isEmpty(sdkProperties.getSso().getClientAddress())) {
               log.warn("未配置单点登录客户端，无法注销客户端");
               return;
           }
           // 注销客户端进行会话销毁
           for (String clientAddress : sdkProperties.getSso().getClientAddress()) {
               // Each client call has its own try, so one unreachable client does not stop logout
               // of the remaining ones.
               try {
                   authorizationServerHelper.clientLogout(clientAddress, sdkProperties.getSso().getAuthorizeRevokeEndpoint(), ticket);
               } catch (Exception e) {
                   log.error("SSO调用客户端注销异常：", e);
               }
           }
        });
    }

    private void writeTicket(HttpServletRequest request,
                             HttpServletResponse response,
                             GeneralUserDetails user) {
        Set<String> domains = sdkProperties.getSso().getCookieDomains();
        // With no domains configured, no ticket is generated at all, not even on the server side.
        if (CollectionUtils.isEmpty(domains)) {
            log.warn("未配置域名，无需生成单点登录ticket写入cookie");
            return;
        }
        String ticket = null;
        // True means this process is the authorization server and generates the ticket itself;
        // otherwise the remote auth server is asked, identified by account value and account type
        // name.
        if (sdkProperties.getServer()) {
            ticket = ticketGenerator.generate(user.getUser());
        } else {
            String account = getAccount(user);
            // Throws IllegalArgumentException out of onLogin when the chosen field is null or
            // blank, for example EMAIL type for a user without an email.
            Assert.hasText(account, "账号为空");
            ticket = authorizationServerHelper.generateTicket(sdkProperties.getAuthServer(), account,
                    sdkProperties.getSso().getAccountType().name());
        }
        // An empty ticket only produces a log line; nothing is saved and login still succeeds.
        if (!StringUtils.hasText(ticket)) {
            log.info("未生成ticket，用户：{}", user.getUsername());
            return;
        }
        log.info("用户{}登录，ticket将写入cookie", user.getUsername());
        ticketResolver.save(request, response, ticket);
    }

    private String getAccount(GeneralUserDetails userDetails) {
        SysUserDTO user = userDetails.getUser();
        // Picks which user field identifies the account remotely, e.g. USER_ID with id 42 gives
        // "42".
        switch (sdkProperties.getSso().getAccountType()) {
            case USER_ID: return user.getId().toString();
            case USER_NAME: return user.getUsername();
            case EMAIL: return user.getEmail();
            case MOBILE: return user.getMobile();
        }
        // Reached only for an account type constant not covered by a case, which falls back to the
        // username.
        return user.getUsername();
    }
}
