/*
 * Finds Dubbo's Nacos registry at runtime, queries Nacos for service instances, and builds Dubbo
 * references pinned to one chosen instance. getNacosNamingServiceWrapper takes the first
 * NacosRegistry among Dubbo's registries and caches one naming client per registry URL, and both
 * instance queries go through it. A blank group is filled from Spring properties through
 * SpringContextHolder. getInstanceOfSpecial caches one direct reference per interface, version and
 * address. Both caches are static ConcurrentHashMaps, so they are shared across threads and never
 * cleared here.
 */
package com.dortera.cloudt.context.dubbo;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.text.CharSequenceUtil;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.dortera.cloudt.context.SpringContextHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.config.bootstrap.builders.ReferenceBuilder;
import org.apache.dubbo.registry.Registry;
import org.apache.dubbo.registry.nacos.NacosNamingServiceWrapper;
import org.apache.dubbo.registry.nacos.NacosRegistry;
import org.apache.dubbo.registry.nacos.util.NacosNamingServiceUtils;
import org.apache.dubbo.registry.support.AbstractRegistryFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class DubboNacosHolder {

    private static final Logger log = LogManager.getLogger(DubboNacosHolder.class);

    /**
     * 每个注册中心地址一个Nacos客户端
     */
    private static final Map<URL, NacosNamingServiceWrapper> NAMING_SERVICES = new ConcurrentHashMap<>();

    /**
     * 每个服务实例一个引用
     */
    private static final Map<String, Object> SPECIAL_INSTANCES = new ConcurrentHashMap<>();

    /**
     * Returns a copy, so callers can iterate it while Dubbo's own registry collection changes.
     */
    public static List<Registry> getRegistries() {
        return new ArrayList<>(AbstractRegistryFactory.getRegistries());
    }

    /**
     * Returns the first NacosRegistry in iteration order, or null when there is none.
     */
    public static NacosRegistry getRegistryOfNacos() {
        final List<Registry> registries = getRegistries();
        if (registries.isEmpty()) return null;
        for (Registry registry : registries) {
            if (registry instanceof NacosRegistry) {
                return (NacosRegistry) registry;
            }
        }
        return null;
    }

    public static NacosNamingServiceWrapper getNacosNamingServiceWrapper() {
        final NacosRegistry registry = getRegistryOfNacos();//todo 多注册源的情况
        if (registry == null) {
            log.warn("未获取到NacosRegistry");
            return null;
        }
        final URL registryUrl = registry.getUrl();
        // ConcurrentHashMap.computeIfAbsent is atomic, so concurrent callers with the same
        // registry URL get one shared naming client, created at most once.
        return NAMING_SERVICES.computeIfAbsent(registryUrl, NacosNamingServiceUtils::createNamingService);
    }

    /**
     * Joins the parts with colons and adds a trailing colon. For example, category "providers",
     * interface com.a.Foo and a null version give "providers:com.a.Foo::". A blank category throws
     * IllegalArgumentException, and a blank version becomes empty.
     */
    public static String buildServiceName(String category, Class<?> serviceInterface, String version) {
        return Assert.notBlank(category) + ":" + serviceInterface.getName() + ":" + CharSequenceUtil.blankToDefault(version, "") + ":";
    }

    public static List<Instance> queryNacosInstance(String serviceName, String group) throws NacosException {
        // A blank group falls back to dubbo.registry.group, and to DEFAULT_GROUP when that
        // property is absent or blank. This needs SpringContextHolder's context to be set, or an
        // IllegalStateException is thrown.
        if (CharSequenceUtil.isBlank(group)) {
            group = SpringContextHolder.getProperty("dubbo.registry.group", "DEFAULT_GROUP");
        }
        final NacosNamingServiceWrapper nacosNamingServiceWrapper = getNacosNamingServiceWrapper();
        if (nacosNamingServiceWrapper == null) {
            log.warn("未获取到NacosNamingServiceWrapper");
            // A missing registry gives an empty list rather than an exception, so the result looks
            // the same as a service with no instances.
            return Collections.emptyList();
        }
        return nacosNamingServiceWrapper.getAllInstances(serviceName, group);
    }

    public static Map<String, List<Instance>> queryNacosInstanceForApplication(String serviceName, String group) throws NacosException {
        final List<Instance> instances = queryNacosInstance(serviceName, group);
        if (instances.isEmpty()) return Collections.emptyMap();
        // Groups instances by their "application" metadata entry, putting those without it under
        // "unknown". For example, two instances tagged app-a and one untagged give app-a with 2
        // and unknown with 1.
        return instances.stream()
                .collect(Collectors.groupingBy(t -> t.getMetadata().getOrDefault("application", "unknown")));
    }

    @SuppressWarnings("unchecked")
    public static <T> T getInstanceOfSpecial(Class<T> serviceInterface, String version, Instance instance) {
        final String key = serviceInterface.getName() + ":" + version + "@" + instance.getIp() + ":" + instance.getPort();
        return (T) SPECIAL_INSTANCES.computeIfAbsent(key, k -> ReferenceBuilder.<T>newBuilder()
                .interfaceClass(serviceInterface)
                .version(version)
                .url("dubbo://" + instance.getIp() + ":" + instance.getPort())
                .build()
                .get());
    }
}
