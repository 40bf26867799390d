/*
 * Finds the implementations of a service interface through the JDK ServiceLoader, wraps each one
 * in a ProviderWrapper and keeps the resulting list in a static cache keyed by the interface's
 * class name. Both public lookups go through findProvider, which reuses the cached list unless
 * reload is true. load builds a fresh list, applies the primary configured on the Spi annotation,
 * and sorts the list by order with the highest value first. loadProviderInstances returns every
 * provider in that order, while loadProviderInstance returns the primary one or else the first.
 */
package com.dortera.cloudt.context.spi.support;

import com.dortera.yst.common.annotation.context.spi.Spi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.lang.NonNull;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 实现类获取
 *
 */
public final class ProviderInstanceHolder {
    private static final Logger log = LogManager.getLogger(ProviderInstanceHolder.class);
    /**
     * spi实现类缓存(key=接口名称，value=实现类列表)
     */
    private static final Map<String, List<ProviderWrapper<?>>> CACHE = new ConcurrentHashMap<>();

    private ProviderInstanceHolder() {
    }

    /**
     * 获取对应接口的所有实现类
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> loadProviderInstances(final @NonNull Class<T> serviceType,
                                                    final Boolean reload) {
        Assert.notNull(serviceType, "serviceType为空");
        List<ProviderWrapper<?>> providerWrappers = findProvider(serviceType, reload);
        if (providerWrappers.isEmpty()) {
            return Collections.emptyList();
        }
        // Collects into a new list, so callers do not hold the cached list; the unchecked cast
        // holds because each provider was loaded through ServiceLoader for this same serviceType.
        return providerWrappers.stream().map(wrapper -> (T) wrapper.getProvider())
                .collect(Collectors.toList());
    }

    /**
     * 获取对应接口的实现类
     * <p>
     * 通过primary选择，不判断multi
     * <p>
     * 如果没有primary则默认第一个
     */
    @SuppressWarnings("unchecked")
    public static <T> Optional<T> loadProviderInstance(
            final @NonNull Class<T> serviceType,
            final Boolean reload) {
        Assert.notNull(serviceType, "serviceType为空");
        List<ProviderWrapper<?>> providerWrappers = findProvider(serviceType, reload);
        if (providerWrappers.isEmpty()) {
            return Optional.empty();
        }
        // The first primary in sorted order wins; dealSpiPrimary marks at most one provider, but
        // several classes may carry @Primary, and then the one with the higher order is returned.
        for (ProviderWrapper<?> providerWrapper : providerWrappers) {
            if (providerWrapper.isPrimary()) {
                return Optional.of((T) providerWrapper.getProvider());
            }
        }
        return Optional.of((T) providerWrappers.get(0).getProvider());
    }

    /**
     * 查询spi实现类
     *
     * @param serviceType spi接口
     */
    private static <T> List<ProviderWrapper<?>> findProvider(final Class<T> serviceType,
                                                             final Boolean reload) {
        // Both null and false mean use the cache; only true forces a reload.
        boolean loadCache = reload == null || !reload;
        final String serviceName = serviceType.getName();
        if (loadCache && CACHE.containsKey(serviceName)) {
            return CACHE.get(serviceName);
        } else {
            // If load throws, nothing is put into CACHE, so the next lookup loads again.
            List<ProviderWrapper<?>> providers = load(serviceType);
            CACHE.put(serviceName, providers);
            return providers;
        }
    }

    /**
     * 加载spi
     */
    private static <T> List<ProviderWrapper<?>> load(final Class<T> serviceType) {
        List<ProviderWrapper<?>> providers = new ArrayList<>();
        Spi spi = SpiUtil.obtainAnnotationSingle(serviceType, Spi.class);
        for (final T t : ServiceLoader.load(serviceType)) {
            providers.add(new ProviderWrapper<>(t, spi));
        }
        dealSpiPrimary(providers, spi);
        // Sorts by descending order, so a source-tree class with no order (1) comes before a jar
        // class with no order (0); List.sort is stable, so ties keep ServiceLoader order.
        providers.sort(Comparator.comparing(ProviderWrapper::getOrder, Comparator.reverseOrder()));
        return providers;
    }

    /**
     * 处理Spi注解
     * <p>
     * Spi优先，如果存在Spi注解，则使用配置的实现类，忽略标记了Primary注解的实现类
     * <p>
     */
    private static void dealSpiPrimary(final List<ProviderWrapper<?>> providers, final Spi spi) {
        // Nothing to do when there is no Spi annotation, its primary is blank, or no provider was
        // found, so an empty list never throws here.
        if (spi == null || !StringUtils.hasText(spi.primary()) || providers.isEmpty()) {
            return;
        }
        for (final ProviderWrapper<?> provider : providers) {
            // Compares the provider's fully qualified runtime class name with spi.primary() and
            // marks only the first match.
            if (provider.getClazz().getName().equals(spi.primary())) {
                provider.setPrimary(true);
                return;
            }
        }
        throw new IllegalStateException("未找到默认的实现类：" + spi.primary());
    }
}
