package com.dortera.cloudt.tenant;

import com.dortera.cloudt.context.SpringContextHolder;
import com.dortera.cloudt.tenant.config.support.TenantContextHolder;
import com.dortera.cloudt.tenant.provider.TenantProvider;
import com.dortera.cloudt.tenant.util.TenantRequestUtil;
import com.dortera.yst.system.dto.SysTenantDTO;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 租户客户端工具类
 *
 */
public class TenantClient {

    private static final Logger log = LogManager.getLogger(TenantClient.class);

    private static TenantProvider tenantProvider;

    private TenantClient() {
    }

    /**
     * 获取当前租户
     *
     */
    public static SysTenantDTO getCurrentTenant() {
        return TenantContextHolder.getCurrentTenant();
    }

    /**
     * 获取租户信息
     *
     * @param tenantId 租户ID
     */
    public static SysTenantDTO getTenant(Long tenantId) {
        if (tenantId == null) {
            return null;
        }
        return getTenantProvider().getById(tenantId).get();
    }

    /**
     * 获取所有租户信息
     *
     */
    public static List<SysTenantDTO> getAllTenants() {
        // Copies into a new list, so callers can change it without touching the provider's
        // collection.
        return new ArrayList<>(getTenantProvider().getAllTenant().values());
    }

    /**
     * 从当前请求中获取租户信息
     *
     * @return 租户
     */
    public static SysTenantDTO obtainTenantFromRequest() {
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        // Threads not bound to a request have no attributes, so this returns null.
        if (requestAttributes == null) {
            return null;
        }
        // The cast assumes a servlet request; any other RequestAttributes type throws
        // ClassCastException.
        return TenantRequestUtil.obtainTenant(((ServletRequestAttributes) requestAttributes).getRequest());
    }

    /**
     * 获取租户服务
     */
    private static TenantProvider getTenantProvider() {
        // Looked up from the Spring context on first use and then kept in the static field, since
        // this class has a private constructor and is not a bean that could be injected.
        if (tenantProvider == null) {
            tenantProvider = SpringContextHolder.getBean(TenantProvider.class);
        }
        return tenantProvider;
    }
}
