package com.dortera.cloudt.tenant.provider;

import com.dortera.cloudt.context.redis.RedisWrapper;
import com.dortera.cloudt.tenant.rpc.TenantRpcProvider;
import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.common.common.CloudtOptional;
import com.dortera.yst.common.exception.BusinessException;
import com.dortera.yst.common.util.RedisUtils;
import com.dortera.yst.system.dto.SysTenantDTO;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 租户信息查询, 通过租户服务的RPC接口获取, 缓存在redis中
 */
public class TenantProvider {

    private static final Logger log = LogManager.getLogger(TenantProvider.class);

    // 键在租户服务的缓存yst_tenant下，租户变更时随之清除(@CacheEvict allEntries)
    private static final String CACHE_KEY = "yst_tenant::all";
    /**
     * The cached tenant list expires after 60 seconds, and the next call then reloads it over RPC.
     */
    private static final long CACHE_SECONDS = 60;

    private final TenantRpcProvider tenantRpcProvider;
    private final RedisUtils redisUtils;
    private final RedisWrapper<Object, Object> redisWrapper;

    @SuppressWarnings("unchecked")
    public TenantProvider(TenantRpcProvider tenantRpcProvider, RedisUtils redisUtils, RedisWrapper redisWrapper) {
        this.tenantRpcProvider = tenantRpcProvider;
        this.redisUtils = redisUtils;
        this.redisWrapper = redisWrapper;
    }

    /**
     * 根据ID获取租户
     */
    public CloudtOptional<SysTenantDTO> getById(Long id) {
        SysTenantDTO tenant = getAllTenant().get(id);
        if (tenant == null) {
            // 缓存中没有时(如新建的租户)从租户服务查询
            ApiResult<SysTenantDTO> result = tenantRpcProvider.getById(id);
            // A tenant found through this fallback is not written back to the cache, so every
            // later miss queries again.
            tenant = result.isSuccess() ? result.getData() : null;
        }
        return CloudtOptional.ofNullable(tenant);
    }

    /**
     * 根据租户域名或自定义域名获取租户
     */
    public CloudtOptional<SysTenantDTO> getByDomain(String domain) {
        // Precondition: domain is non-null. The first tenant in map order whose tenant domain or
        // custom domain equals it wins.
        return CloudtOptional.ofNullable(getAllTenant().values().stream()
                .filter(t -> domain.equals(t.getTenantDomain()) || domain.equals(t.getCustomDomain()))
                .findFirst().orElse(null));
    }

    /**
     * 获取所有租户, key为租户ID
     */
    @SuppressWarnings("unchecked")
    public Map<Long, SysTenantDTO> getAllTenant() {
        // A cache hit skips RPC entirely. An RPC failure throws BusinessException and caches
        // nothing.
        Map<Long, SysTenantDTO> tenants = (Map<Long, SysTenantDTO>) inRedis(() -> redisUtils.get(CACHE_KEY));
        if (tenants != null) {
            return tenants;
        }
        ApiResult<List<SysTenantDTO>> result = tenantRpcProvider.allTenants();
        if (!result.isSuccess()) {
            throw new BusinessException("查询租户失败：" + result.getMsg());
        }
        // LinkedHashMap keeps the RPC order. A repeated ID keeps its first position but holds the
        // last entry.
        Map<Long, SysTenantDTO> all = new LinkedHashMap<>();
        result.getData().forEach(t -> all.put(t.getId(), t));
        inRedis(() -> {
            redisUtils.set(CACHE_KEY, all, CACHE_SECONDS);
            return null;
        });
        log.debug("已缓存租户{}个", all.size());
        return all;
    }

    // redis操作在默认租户下执行
    private Object inRedis(Callable<Object> callable) {
        try {
            // Any exception, checked or not, becomes IllegalStateException with the cause
            // attached.
            return redisWrapper.apply(callable, null);
        } catch (Exception e) {
            throw new IllegalStateException("访问租户缓存失败", e);
        }
    }
}
