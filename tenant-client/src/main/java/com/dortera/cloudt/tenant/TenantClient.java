/*
 * Resolves the tenant for the current call and looks tenants up through a TenantProvider bean. The
 * provider is fetched from the Spring context on first use and cached, so every method returns
 * null or an empty list when no such bean exists. The current tenant comes from the thread-bound
 * TenantContextHolder first and otherwise is parsed from the active servlet request. The session
 * tenant adds a TenantSession override on top of that.
 */
package com.dortera.cloudt.tenant;

import cn.hutool.core.util.ObjectUtil;

import com.dortera.cloudt.context.SpringContextHolder;
import com.dortera.cloudt.tenant.config.support.TenantContextHolder;
import com.dortera.cloudt.tenant.config.support.TenantSession;
import com.dortera.cloudt.tenant.provider.TenantProvider;
import com.dortera.cloudt.tenant.util.TenantRequestUtil;
import com.dortera.yst.system.dto.SysTenantDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 租户应用 client
 */
public class TenantClient {
    private static final Logger log = LogManager.getLogger(TenantClient.class);

    private static TenantProvider tenantProvider;

    private static final AtomicBoolean INITED = new AtomicBoolean(false);

    private TenantClient() {
    }

    /**
     * Tenancy counts as enabled only when a TenantProvider bean was found by the cached lookup.
     */
    public static boolean enabledTenant() {
        return getTenantProvider() != null;
    }

    /**
     * 获取当前租户
     */
    public static SysTenantDTO getCurrentTenant() {
        if (!enabledTenant()) {
            return null;
        }
        return obtainTenant();
    }

    /**
     * 获取会话租户
     */
    public static SysTenantDTO getSessionTenant() {
        // When the session is marked to use the default, this returns null without consulting any
        // tenant source.
        if (TenantSession.getUseDefault()) {
            return null;
        }
        // Both arguments are evaluated before the call, so getCurrentTenant runs even when the
        // session tenant is set. The session tenant wins when it is non-null.
        return ObjectUtil.defaultIfNull(TenantSession.getCurrentTenant(), getCurrentTenant());
    }

    /**
     * 获取指定租户
     */
    public static SysTenantDTO getTenant(Long tenantId) {
        if (!enabledTenant()) {
            return null;
        }
        if (tenantId == null) {
            return null;
        }
        return getTenantProvider().getById(tenantId).get();
    }

    /**
     * 获取所有租户
     */
    public static List<SysTenantDTO> getAllTenants() {
        if (!enabledTenant()) {
            return Collections.emptyList();
        }
        // Copies the provider's values into a new list, so callers can modify the result without
        // touching the provider's collection.
        return new ArrayList<>(getTenantProvider().getAllTenant().values());
    }

    /**
     * 从请求中解析租户
     */
    public static SysTenantDTO obtainTenantFromRequest() {
        // Unlike getCurrentTenant, this skips TenantContextHolder and always parses the request.
        if (!enabledTenant()) {
            return null;
        }
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if (requestAttributes == null) {
            return null;
        }
        // The cast assumes a servlet environment. Outside an HTTP request the holder is null and
        // the method returned above.
        HttpServletRequest request = ((ServletRequestAttributes) requestAttributes).getRequest();
        return TenantRequestUtil.obtainTenant(request);
    }

    // 首次调用时从容器中获取，之后复用
    private static TenantProvider getTenantProvider() {
        // The lookup result is cached even when it is null, so a missing bean is never looked up
        // again after the first call.
        if (!INITED.get()) {
            tenantProvider = SpringContextHolder.getObjectProvider(TenantProvider.class)
                    .getIfAvailable();
            INITED.set(true);
        }
        return tenantProvider;
    }

    /**
     * Order of precedence is the thread-bound tenant, then the current request, then null, which
     * is what non-web threads without a bound tenant get.
     */
    private static SysTenantDTO obtainTenant() {
        SysTenantDTO tenant = TenantContextHolder.getCurrentTenant();
        if (tenant != null) {
            return tenant;
        }
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if (requestAttributes != null) {
            HttpServletRequest request = ((ServletRequestAttributes) requestAttributes).getRequest();
            return TenantRequestUtil.obtainTenant(request);
        }
        return null;
    }

}
