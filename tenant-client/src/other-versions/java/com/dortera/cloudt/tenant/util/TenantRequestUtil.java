/*
 * Works out which tenant an HTTP request belongs to, and which tenant label a request URL carries.
 * obtainTenant checks sources in a fixed order. First it uses the logged-in user's tenant. Inside
 * the Redis wrapper's apply call, it then tries the X-Tenant-Id header by id. Last, it takes the
 * URL host, reduced by obtainTenantDomain, and looks it up by domain. The properties, provider and
 * Redis wrapper come from the Spring context on first use and stay in static fields shared by all
 * callers.
 */
package com.dortera.cloudt.tenant.util;

import com.dortera.cloudt.context.SpringContextHolder;
import com.dortera.cloudt.tenant.config.TenantClientProperties;
import com.dortera.cloudt.tenant.config.support.redis.TenantRedisWrapper;
import com.dortera.cloudt.tenant.provider.TenantProvider;
import com.dortera.yst.common.common.CloudtOptional;
import com.dortera.yst.core.security.util.SecurityUtil;
import com.dortera.yst.security.entity.GeneralUserDetails;
import com.dortera.yst.system.dto.SysTenantDTO;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * 请求信息提取
 */
public class TenantRequestUtil {
    private static final Logger log = LogManager.getLogger(TenantRequestUtil.class);

    private static TenantClientProperties clientProperties;

    private static TenantProvider tenantProvider;

    private static TenantRedisWrapper tenantRedisWrapper;

    private TenantRequestUtil() {
    }

    public static String obtainTenantDomain(String url) {
        boolean isHttpProtocol = false;
        if (url.startsWith("http://")) {
            url = url.substring(7);
            isHttpProtocol = true;
        } else if (url.startsWith("https://")) {
            url = url.substring(8);
            isHttpProtocol = true;
        }
        if (!isHttpProtocol) {
            // 非http(s)请求不做处理
            return null;
        }
        int index = url.indexOf("/");
        // The check is index > 0, not >= 0, so a leftover starting with "/" is kept as it is.
        if (index > 0) {
            url = url.substring(0, index);
        }
        index = url.indexOf(":");
        if (index > 0) {
            url = url.substring(0, index);
        }

        // 过滤同级域名
        String defaultDomain = getClientProperties().getTenantDomain();
        if (StringUtils.hasText(defaultDomain)) {
            url = filterChildDomain(url, defaultDomain);
        }
        return url;
    }

    /**
     * The user's tenant wins over the header, and the header wins over the domain. The method
     * returns null when no source yields a tenant.
     */
    public static SysTenantDTO obtainTenant(HttpServletRequest request) {
        // 从登录用户信息获取租户信息
        GeneralUserDetails user = SecurityUtil.getUser();
        if(user != null && user.getTenant() != null) {
            return user.getTenant();
        }

        try {
            return getTenantRedisWrapper().apply(() -> {
                // 优先获取请求头中的租户ID
                String tenantId = request.getHeader("X-Tenant-Id");
                if(StringUtils.hasText(tenantId)) {
                    // A header that is not numeric makes Long.parseLong throw
                    // NumberFormatException.
                    CloudtOptional<SysTenantDTO> tenant = getTenantProvider().getById(Long.parseLong(tenantId));
                    return tenant.orElseThrow();
                }

                // 启用域名时
                if(StringUtils.hasText(getClientProperties().getTenantDomain())) {
                    String domain = obtainTenantDomain(request.getRequestURL().toString());
                    if (StringUtils.hasText(domain)) {
                        CloudtOptional<SysTenantDTO> tenant = getTenantProvider().getByDomain(domain);
                        if(tenant.isPresent()) {
                            log.debug("请求【{}】解析得租户：{}", request.getRequestURL().toString(), tenant.get().getTenantName());
                            return tenant.get();
                        } else {
                            log.debug("请求【{}】解析得域名【{}】未查询到租户信息", request.getRequestURL().toString(), domain);
                            return null;
                        }
                    }
                }

                return null;
            }, null);
        } catch (Exception e) {
            // Any exception from the wrapper is rethrown as an unchecked RuntimeException, so
            // callers need not declare it.
            throw new RuntimeException(e);
        }

    }

    /**
     * On the first call, the bean is stored in the static field; later calls reuse it without
     * asking the Spring context again.
     */
    public static TenantClientProperties getClientProperties() {
        if (clientProperties == null) {
            clientProperties = SpringContextHolder.getBean(TenantClientProperties.class);
        }
        return clientProperties;
    }

    public static TenantProvider getTenantProvider() {
        if (tenantProvider == null) {
            tenantProvider = SpringContextHolder.getBean(TenantProvider.class);
        }
        return tenantProvider;
    }

    public static TenantRedisWrapper getTenantRedisWrapper() {
        if (tenantRedisWrapper == null) {
            tenantRedisWrapper = SpringContextHolder.getBean(TenantRedisWrapper.class);
        }
        return tenantRedisWrapper;
    }

    /**
     * Strips the configured suffix. "example.com" does not end with ".example.com", so it is
     * returned whole, as is any unrelated host.
     */
    private static String filterChildDomain(String domain, String defaultDomain) {
        if (domain == null) {
            return null;
        } else if (domain.endsWith("." + defaultDomain)) {
            int end = domain.length() - defaultDomain.length() - 1;
            // For ".example.com", end is 12 - 11 - 1 = 0, so the host comes back unchanged rather
            // than as an empty string.
            if (end <= 0) {
                // 不存在同级域名
                return domain;
            }
            return domain.substring(0, end);
        } else {
            // 独立域名
            return domain;
        }
    }
}
