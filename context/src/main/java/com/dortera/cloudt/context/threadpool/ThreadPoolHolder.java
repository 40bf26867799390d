/*
 * Hands out ThreadPoolExecutors built as dynamic pools, with defaults for the pool name,
 * thread-name prefix, core size and max size. Each task is wrapped so that context captured on the
 * submitting thread is applied on the worker thread and cleared afterwards. The static dtpEnabled
 * flag decides how pools are handled. When it is set, a pool whose name is already registered is
 * reused and resized in place, and a new pool is registered. When it is not set, every call builds
 * a fresh pool and registers nothing. The short overloads only fill in nulls and delegate to the
 * four-argument method.
 */
package com.dortera.cloudt.context.threadpool;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ObjectUtil;

import com.dtp.common.config.ThreadPoolProperties;
import com.dtp.core.DtpRegistry;
import com.dtp.core.support.ThreadPoolBuilder;
import com.dtp.core.support.wrapper.TaskWrapper;
import com.dtp.core.thread.DtpExecutor;
import com.dtp.core.thread.NamedThreadFactory;
import com.dortera.cloudt.context.threadpool.support.ContextTransferDelegate;

import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * 公共线程池工具
 * </p>
 */
public final class ThreadPoolHolder {

    private static final Logger log = LogManager.getLogger(ThreadPoolHolder.class);

    private static final String THREAD_POOL_NAME = "cloudT-dtp-common";
    private static final String THREAD_PREFIX = "cloudT-common-";
    /**
     * The processor count is read once, at class initialization, and serves as the default upper
     * bound for max size.
     */
    private static final int THREAD_MAX_SIZE = Runtime.getRuntime().availableProcessors();
    private static boolean dtpEnabled = false;

    private ThreadPoolHolder() {
    }

    public static ThreadPoolExecutor createThreadPool() {
        return createThreadPool(null, null, null);
    }

    public static ThreadPoolExecutor createThreadPool(String threadPrefix) {
        return createThreadPool(threadPrefix, null, null);
    }

    public static ThreadPoolExecutor createThreadPool(String threadPrefix, Integer coreSize) {
        return createThreadPool(threadPrefix, coreSize, null);
    }

    /**
     * Passes a null pool name, so callers of this overload always target the default pool name.
     */
    public static synchronized ThreadPoolExecutor createThreadPool(String threadPrefix, Integer coreSize, Integer maxSize) {
        return createThreadPool(null, threadPrefix, coreSize, maxSize);
    }

    /**
     * 创建线程池，已注册的同名线程池则更新其配置
     *
     * @param threadPoolName 线程池名称，为空时使用默认名称
     * @param threadPrefix   线程名前缀，为空时使用默认前缀
     * @param coreSize       核心线程数，默认1
     * @param maxSize        最大线程数，默认CPU核数（不小于核心线程数）
     */
    public static synchronized ThreadPoolExecutor createThreadPool(final String threadPoolName, final String threadPrefix, final Integer coreSize, final Integer maxSize) {

        // Creation is synchronized, so looking up a registered name and then registering or
        // resizing that pool cannot interleave between callers.
        String poolName = CharSequenceUtil.blankToDefault(threadPoolName, THREAD_POOL_NAME);
        String prefix = CharSequenceUtil.blankToDefault(threadPrefix, THREAD_PREFIX);
        Integer core = ObjectUtil.defaultIfNull(coreSize, 1);
        // The default max is never below the core size. With 8 processors, a core size of 12 and
        // no max, the max becomes 12; with no core size, it becomes 1 and 8.
        Integer max = ObjectUtil.defaultIfNull(maxSize, Math.max(core, THREAD_MAX_SIZE));

        DtpExecutor executor = null;
        // The registry is consulted only when dtpEnabled is set, because existsRegistry returns
        // false otherwise.
        if (existsRegistry(poolName)) {
            executor = DtpRegistry.getDtpExecutor(poolName);
        }

        ThreadPoolProperties propUpdate = null;
        if (executor == null) {
            executor = ThreadPoolBuilder.newBuilder()
                    // 线程池名
                    .threadPoolName(poolName)
                    // 线程名前缀
                    .threadFactory(prefix)
                    // coreSize
                    .corePoolSize(Objects.requireNonNullElse(core, 1))
                    // maxSize
                    .maximumPoolSize(Objects.requireNonNullElse(max, THREAD_MAX_SIZE))
                    // 传递一些上下文
                    .taskWrapper(taskWrapper())
                    // 构建动态线程池
                    .buildDynamic();
        } else {
            // An existing pool gets a properties object holding the new sizes and prefix instead
            // of being rebuilt. These are applied below only while dtpEnabled is set.
            propUpdate = new ThreadPoolProperties();
            propUpdate.setCorePoolSize(Objects.requireNonNullElse(core, 1));
            propUpdate.setMaximumPoolSize(Objects.requireNonNullElse(max, THREAD_MAX_SIZE));
            propUpdate.setThreadNamePrefix(prefix);
        }

        if (dtpEnabled) {
            if (propUpdate == null) {
                DtpRegistry.registerDtp(executor, "cloudt-common");
            } else {
                // 核心线程数超过原最大线程数时先调大最大线程数
                if (propUpdate.getCorePoolSize() > executor.getMaximumPoolSize()) {
                    executor.setMaximumPoolSize(propUpdate.getMaximumPoolSize());
                }
                executor.setCorePoolSize(propUpdate.getCorePoolSize());
                executor.setMaximumPoolSize(propUpdate.getMaximumPoolSize());
                // The new prefix only affects threads created after this point; threads already
                // running keep their names.
                executor.setThreadFactory(new NamedThreadFactory(propUpdate.getThreadNamePrefix()));
            }
        }

        return executor;
    }

    static void setDtpEnabled(boolean dtpEnabled) {
        ThreadPoolHolder.dtpEnabled = dtpEnabled;
    }

    private static boolean existsRegistry(String threadPoolName) {

        if (!dtpEnabled) {
            return false;
        }

        return DtpRegistry.listAllDtpNames().contains(threadPoolName);
    }

    @SuppressWarnings({"Convert2Lambda", "Anonymous2MethodRef"})
    private static TaskWrapper taskWrapper() {

        return new TaskWrapper() {
            @Override
            public Runnable wrap(Runnable runnable) {

                // wrap runs on the submitting thread, so getContext captures that thread's context
                // into the delegate. The returned Runnable later runs on a pool thread, where
                // setContext applies the captured context.
                ContextTransferDelegate contextTransferDelegate = ContextTransferDelegate.getInstance();

                // 入口 获取上下文数据
                contextTransferDelegate.getContext();

                return () -> {

                    // 出口 设置上下文数据
                    contextTransferDelegate.setContext();

                    // Clearing in finally keeps the captured context from staying on the reused
                    // pool thread into its next task, even when the task throws.
                    try {
                        runnable.run();
                    } finally {
                        // 清理上下文
                        contextTransferDelegate.clearContext();
                    }

                };
            }
        };
    }

}
