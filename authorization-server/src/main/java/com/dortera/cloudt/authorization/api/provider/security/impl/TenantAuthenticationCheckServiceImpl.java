/*
 * Restricts backend logins to the tenant that owns the request's domain. The early returns leave
 * the check off when tenancy is disabled, when the login limit is not set, or when the user has no
 * tenants. For the BACKEND terminal, system admins and operation accounts pass. Other users are
 * refused on the default domain, on a domain mapped to no tenant, and on a tenant whose id differs
 * from their own. Tokens for any other terminal are not checked.
 */
package com.dortera.cloudt.authorization.api.provider.security.impl;

import com.dortera.cloudt.authorization.api.client.common.AuthorizationException;
import com.dortera.cloudt.authorization.api.client.token.AbstractCustomAuthenticationToken;
import com.dortera.cloudt.authorization.api.provider.config.system.TenantProperties;
import com.dortera.cloudt.authorization.api.provider.security.AuthenticationCheckService;
import com.dortera.cloudt.context.util.HttpServletUtil;
import com.dortera.yst.common.constant.Terminal;
import com.dortera.yst.core.provider.tenant.TenantClientProvider;
import com.dortera.yst.security.entity.GeneralUserDetails;
import com.dortera.yst.system.dto.SysTenantDTO;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.AuthenticationException;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 判断账号是否有权登录该租户
 * @param <T>
 */
public class TenantAuthenticationCheckServiceImpl<T extends AbstractCustomAuthenticationToken<T>>
        implements AuthenticationCheckService<T> {

    private static final Logger log = LogManager.getLogger(TenantAuthenticationCheckServiceImpl.class);

    private final TenantProperties tenantProperties;

    private final TenantClientProvider tenantClientProvider;

    public TenantAuthenticationCheckServiceImpl(TenantProperties tenantProperties,
                                                TenantClientProvider tenantClientProvider) {
        this.tenantProperties = tenantProperties;
        this.tenantClientProvider = tenantClientProvider;
    }

    @Override
    public void additionalAuthenticationChecks(GeneralUserDetails user,
                                               T authentication) throws AuthenticationException {
        if (!tenantClientProvider.enabledTenant()) {
            return;
        }
        if (!tenantProperties.isLimitTenantLogin()) {
            return;
        }
        if (CollectionUtils.isEmpty(user.getUser().getSysTenantDTOList())) {
            // 用户未分配租户时不校验
            return;
        }
        // 如登录终端是后台登录，需要校验账号登录的租户与当前请求域租户是否一致
        if (Terminal.BACKEND == authentication.getTerminal()) {
            // 系统管理员、运营账号不受限制
            if (user.isSystemAdmin() || user.isOperation()) {
                return;
            }
            if (tenantClientProvider.isDefaultDomainRequest()) {
                // 默认请求域名不允许租户用户登录
                throw new AuthorizationException("请转至对应租户下的站点登录");
            }
            SysTenantDTO tenant = tenantClientProvider.obtainTenantFromRequest();
            if (null == tenant) {
                // 请求域名未映射租户
                log.info("请求域名：{}", obtainDomain());
                throw new AuthorizationException("未知站点所属租户");
            }
            // Ids are compared with equals, e.g. a user of tenant 7 on a tenant 9 domain is
            // refused; a user without a tenant is always refused here.
            if (null == user.getTenant() || !user.getTenant().getId().equals(tenant.getId())) {
                // 当前请求租户与用户登录租户不一致
                log.warn("登录用户的租户：{}", user.getTenant());
                throw new AuthorizationException("请转至租户下的站点登录");
            }
        }
    }

    /**
     * Returns null when no request is bound to the current thread; otherwise it logs the full
     * request URL and the domain, then returns the domain.
     */
    private String obtainDomain() {
        // RequestContextHolder is thread-bound, so this only finds a request on the thread that is
        // serving it.
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes)RequestContextHolder.getRequestAttributes();
        if (null == requestAttributes) {
            return null;
        }
        HttpServletRequest request = requestAttributes.getRequest();
        String uri = request.getRequestURL().toString();
        String domain = HttpServletUtil.obtainDomain(request);
        log.info("请求路径：{}, {}", uri, domain);

        return domain;
    }
}
