/*
 * Resolves the tenant of an HTTP request and the tenant part of its domain. obtainTenant prefers
 * the signed-in user's tenant. Failing that, it looks the tenant up by the X-Tenant-Id header or
 * by the request domain, running the lookup through the tenant Redis wrapper. The beans it needs
 * are fetched from the Spring context on first use and kept in static fields.
 */
package com.dortera.cloudt.tenant.util;

import com.dortera.cloudt.authorization.core.SecurityContextUtil;
import com.dortera.cloudt.context.SpringContextHolder;
import com.dortera.cloudt.context.util.HttpServletUtil;
import com.dortera.cloudt.tenant.config.TenantClientProperties;
import com.dortera.cloudt.tenant.config.support.redis.TenantRedisWrapper;
import com.dortera.cloudt.tenant.provider.TenantProvider;
import com.dortera.yst.common.common.CloudtOptional;
import com.dortera.yst.security.entity.GeneralUserDetails;
import com.dortera.yst.system.dto.SysTenantDTO;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * @description 租户相关请求处理工具类
 **/
public class TenantRequestUtil {
    private static final Logger log = LogManager.getLogger(TenantRequestUtil.class);

    /**
     * Filled lazily by the getters below; read these fields only through those getters.
     */
    private static TenantClientProperties clientProperties;
    private static TenantProvider tenantProvider;
    private static TenantRedisWrapper tenantRedisWrapper;

    private TenantRequestUtil() {
    }

    /**
     * 获取当前请求的租户域名
     *
     * @param request 请求信息
     * @return 当前租户域名
     */
    public static String obtainTenantDomain(HttpServletRequest request) {
        String url = HttpServletUtil.obtainDomain(request);
        // Without a configured tenant domain the full request domain is returned unchanged.
        String defaultDomain = getClientProperties().getTenantDomain();
        if (StringUtils.hasText(defaultDomain)) {
            url = filterChildDomain(url, defaultDomain);
        }
        return url;
    }

    /**
     * 获取当前请求对应的租户信息
     *
     * @param request 请求信息
     * @return 请求对应的租户信息
     */
    public static SysTenantDTO obtainTenant(HttpServletRequest request) {
        //优先获取当前用户的所属租户信息
        GeneralUserDetails user = SecurityContextUtil.currentUser();
        // A user without a tenant falls through to the request-based lookup.
        if (user != null && user.getTenant() != null) {
            return user.getTenant();
        }
        //尝试获取当先请求的租户信息
        try {
            // Passes a null tenant to apply; the lambda's result is cast back to SysTenantDTO.
            return (SysTenantDTO) getTenantRedisWrapper().apply(() -> {
                String tenantId = request.getHeader("X-Tenant-Id");
                if (StringUtils.hasText(tenantId)) {
                    // A non-numeric header makes parseLong throw NumberFormatException.
                    CloudtOptional<SysTenantDTO> tenant = getTenantProvider().getById(Long.parseLong(tenantId));
                    //如果获取不到租户信息，直接抛出异常。
                    return tenant.orElseThrow();
                } else if (StringUtils.hasText(getClientProperties().getTenantDomain())) {
                    //尝试从请求对应的域名上获取当前租户信息
                    String domain = obtainTenantDomain(request);
                    if (StringUtils.hasText(domain)) {
                        CloudtOptional<SysTenantDTO> tenant = getTenantProvider().getByDomain(domain);
                        if (tenant.isPresent()) {
                            log.debug("请求【{}】解析得租户：{}", request.getRequestURL().toString(), tenant.get().getTenantName());
                            return tenant.get();
                        } else {
                            log.debug("请求【{}】解析得域名【{}】未查询到租户信息", request.getRequestURL().toString(), domain);
                        }
                    }
                }
                // Null when neither the header nor the domain yields a tenant, so callers must
                // handle a missing tenant.
                return null;
            }, null);
        } catch (Exception e) {
            // Every exception from apply, unchecked ones included, is rethrown wrapped in a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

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
     * 从域名信息中截取掉子域名信息
     *
     * @param domain        请求域名信息
     * @param defaultDomain 默认域名
     * @return 处理结果
     */
    private static String filterChildDomain(String domain, String defaultDomain) {
        if (domain == null) {
            return null;
        }
        // Example: acme.example.com with default example.com gives end 16 - 11 - 1 = 4 and returns
        // acme. The bare default domain does not match the dotted suffix and is returned as is.
        if (domain.endsWith("." + defaultDomain)) {
            int end = domain.length() - defaultDomain.length() - 1;
            // Covers a domain made only of the dot and the default, such as .example.com, where
            // end is 0.
            if (end <= 0) {
                return domain;
            }
            return domain.substring(0, end);
        }
        return domain;
    }

}
