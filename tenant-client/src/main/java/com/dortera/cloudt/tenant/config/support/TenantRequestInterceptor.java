package com.dortera.cloudt.tenant.config.support;

import com.dortera.cloudt.tenant.config.TenantClientProperties;
import com.dortera.cloudt.tenant.util.TenantRequestUtil;
import com.dortera.yst.system.dto.SysTenantDTO;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 请求拦截: 解析请求的租户并设置到租户上下文
 */
public class TenantRequestInterceptor implements HandlerInterceptor {

    private static final Logger log = LogManager.getLogger(TenantRequestInterceptor.class);

    private final TenantClientProperties clientProperties;

    public TenantRequestInterceptor(TenantClientProperties clientProperties) {
        this.clientProperties = clientProperties;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        SysTenantDTO tenant;
        try {
            // A null result means no tenant was resolved. The request then proceeds without a
            // tenant context.
            tenant = TenantRequestUtil.obtainTenant(request);
        } catch (RuntimeException e) {
            // 请求的租户不存在时拒绝访问
            log.warn("请求【{}】未找到租户：{}", request.getRequestURI(), e.getMessage());
            // Returning false stops the handler chain after the 403 is sent.
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "未找到请求的租户");
            return false;
        }
        if (tenant != null) {
            log.debug("请求【{}】的租户：{}，租户域名：{}", request.getRequestURI(), tenant.getId(), clientProperties.getTenantDomain());
            TenantContextHolder.setCurrentTenant(tenant);
        }
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        // Always cleared because request threads are reused. Spring calls this only for requests
        // whose preHandle returned true.
        TenantContextHolder.clearCurrentTenant();
    }
}
