/*
 * Hands out one shared dynamic executor named cloudT-dtp-common instead of creating a pool per
 * call. Every overload funnels into the synchronized three-argument method, which fills in
 * defaults first. It then reuses the executor from DtpRegistry when dynamic pools are enabled, or
 * the static sharedExecutor when they are not, and builds a new one only when neither exists. With
 * dynamic pools enabled, a newly built executor is registered and a reused one is refreshed with
 * the caller's prefix and sizes.
 */
package com.dortera.cloudt.context.threadpool;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ObjectUtil;

import com.dtp.common.config.ThreadPoolProperties;
import com.dtp.core.DtpRegistry;
import com.dtp.core.thread.DtpExecutor;
import com.dtp.core.thread.ThreadPoolBuilder;

import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 线程池
 * <p>
 * 创建的线程池共享一个；启用动态线程池dtp时注册或刷新该线程池。
 */
public final class ThreadPoolHolder {
    /**
     * 线程池名称
     */
    private static final String THREAD_POOL_NAME = "cloudT-dtp-common";
    /**
     * 线程池默认前缀
     */
    private static final String THREAD_PREFIX = "cloudT-common-";
    /**
     * 最大线程数，默认为核心数
     */
    private static final int THREAD_MAX_SIZE = Runtime.getRuntime().availableProcessors();

    /**
     * 是否使用动态线程池
     */
    static boolean dtpEnabled = false;

    /**
     * 未启用动态线程池时共享的线程池
     */
    private static DtpExecutor sharedExecutor;

    private ThreadPoolHolder() {
    }

    /**
     * 获取线程池
     */
    public static ThreadPoolExecutor createThreadPool() {
        return createThreadPool(null, null, null);
    }

    /**
     * 获取线程池
     *
     * @param threadPrefix 线程前缀
     */
    public static ThreadPoolExecutor createThreadPool(final String threadPrefix) {
        return createThreadPool(threadPrefix, null, null);
    }

    /**
     * 获取线程池
     *
     * @param threadPrefix 线程前缀
     * @param coreSize     初始线程数
     */
    public static ThreadPoolExecutor createThreadPool(final String threadPrefix,
                                                      final Integer coreSize) {
        return createThreadPool(threadPrefix, coreSize, null);
    }

    /**
     * 获取线程池
     *
     * @param threadPrefix 线程前缀
     * @param coreSize     初始线程数
     * @param maxSize      最大线程数
     */
    public static synchronized ThreadPoolExecutor createThreadPool(String threadPrefix,
                                                                   Integer coreSize,
                                                                   Integer maxSize) {
        threadPrefix = CharSequenceUtil.blankToDefault(threadPrefix, THREAD_PREFIX);
        coreSize = ObjectUtil.defaultIfNull(coreSize, 1);
        // Max never falls below core: with coreSize 8 on a 4-processor machine max becomes 8, and
        // with all defaults it equals the processor count.
        maxSize = ObjectUtil.defaultIfNull(maxSize, Math.max(coreSize, THREAD_MAX_SIZE));
        DtpExecutor executor = null;
        // When dtpEnabled is true but the registry lacks the name, neither branch runs, so a fresh
        // executor is built below and replaces sharedExecutor.
        if (existsRegistry(THREAD_POOL_NAME)) {
            executor = DtpRegistry.getExecutor(THREAD_POOL_NAME);
        } else if (!dtpEnabled) {
            executor = sharedExecutor;
        }
        ThreadPoolProperties propUpdate = null;
        if (executor == null) {
            executor = sharedExecutor = ThreadPoolBuilder.newBuilder()
                    // 线程池名称
                    .threadPoolName(THREAD_POOL_NAME)
                    // 线程名前缀
                    .threadFactory(threadPrefix)
                    // 核心线程数
                    .corePoolSize(Objects.requireNonNullElse(coreSize, 1))
                    // 最大线程数
                    .maximumPoolSize(Objects.requireNonNullElse(maxSize, THREAD_MAX_SIZE))
                    .buildDynamic();
        } else {
            // Applied only when dtpEnabled is true; otherwise a reused sharedExecutor keeps the
            // prefix and sizes from the call that built it.
            propUpdate = new ThreadPoolProperties();
            propUpdate.setCorePoolSize(Objects.requireNonNullElse(coreSize, 1));
            propUpdate.setMaximumPoolSize(Objects.requireNonNullElse(maxSize, THREAD_MAX_SIZE));
            propUpdate.setThreadNamePrefix(threadPrefix);
        }
        if (dtpEnabled) {
            if (propUpdate == null) {
                DtpRegistry.register(executor, "common");
            } else {
                DtpRegistry.refresh(executor, propUpdate);
            }
        }
        return executor;
    }

    private static boolean existsRegistry(final String threadPoolName) {
        // Without dynamic pools the registry is never consulted.
        if (!dtpEnabled) {
            return false;
        }
        return DtpRegistry.listAllDtpNames().contains(threadPoolName);
    }
}
