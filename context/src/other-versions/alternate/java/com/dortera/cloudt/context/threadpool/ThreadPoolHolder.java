/*
 * Builds dynamic-tp thread pools, or reuses one by name, filling in defaults for the name, thread
 * prefix and sizes. The static dtpEnabled flag decides whether DtpRegistry is consulted. When it
 * is off, each call builds a new pool that is never registered. When it is on, a new pool is
 * registered, and a pool already registered under that name is resized and gets a new thread
 * factory in place. Each newly built pool wraps its tasks so ContextTransferDelegate context is
 * set on the worker before a task runs and cleared after it.
 */
package com.dortera.cloudt.context.threadpool;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ObjectUtil;

import com.dtp.common.config.ThreadPoolProperties;
import com.dtp.core.DtpRegistry;
import com.dtp.core.support.TaskWrapper;
import com.dtp.core.thread.DtpExecutor;
import com.dtp.core.thread.NamedThreadFactory;
import com.dtp.core.thread.ThreadPoolBuilder;
import com.dortera.cloudt.context.threadpool.support.ContextTransferDelegate;

import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 基于Dynamic-tp的线程池
 *
 */
public final class ThreadPoolHolder {

  private static final Logger log = LogManager.getLogger(ThreadPoolHolder.class);

  private static final String THREAD_POOL_NAME = "cloudT-dtp-common";

  private static final String THREAD_PREFIX = "cloudT-common-";

  /**
   * The default maximum is the processor count, so on an 8-core host it is 8.
   */
  private static final int THREAD_MAX_SIZE = Runtime.getRuntime().availableProcessors();

  /**
   * Shared by every call and changed only through setDtpEnabled.
   */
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

  public static synchronized ThreadPoolExecutor createThreadPool(String threadPrefix,
                                                                 Integer coreSize,
                                                                 Integer maxSize) {
    return createThreadPool(null, threadPrefix, coreSize, maxSize);
  }

  /**
   * Because this is synchronized on the class, the registry lookup and the later registration or
   * resize cannot interleave between callers of these methods.
   */
  public static synchronized ThreadPoolExecutor createThreadPool(String threadPoolName,
                                                                 String threadPrefix,
                                                                 Integer coreSize,
                                                                 Integer maxSize) {
    // Blank strings and nulls fall back to defaults. For example, createThreadPool() gives the
    // pool "cloudT-dtp-common", prefix "cloudT-common-", core 1 and max equal to the processor
    // count.
    threadPoolName = CharSequenceUtil.blankToDefault(threadPoolName, THREAD_POOL_NAME);
    threadPrefix = CharSequenceUtil.blankToDefault(threadPrefix, THREAD_PREFIX);
    coreSize = ObjectUtil.defaultIfNull(coreSize, 1);
    maxSize = ObjectUtil.defaultIfNull(maxSize, THREAD_MAX_SIZE);
    DtpExecutor executor = null;
    if (existsRegistry(threadPoolName)) {
      executor = DtpRegistry.getDtpExecutor(threadPoolName);
    }
    ThreadPoolProperties propUpdate = null;
    if (executor == null) {
      executor = ThreadPoolBuilder.newBuilder()
          .threadPoolName(threadPoolName)
          .threadFactory(threadPrefix)
          .corePoolSize(Objects.requireNonNullElse(coreSize, 1))
          .maximumPoolSize(Objects.requireNonNullElse(maxSize, THREAD_MAX_SIZE))
          .taskWrapper(taskWrapper())
          .buildDynamic();
    } else {
      // An existing pool is not rebuilt. The requested sizes and prefix are collected here and
      // applied further down.
      propUpdate = new ThreadPoolProperties();
      propUpdate.setCorePoolSize(Objects.requireNonNullElse(coreSize, 1));
      propUpdate.setMaximumPoolSize(Objects.requireNonNullElse(maxSize, THREAD_MAX_SIZE));
      propUpdate.setThreadNamePrefix(threadPrefix);
    }
    if (dtpEnabled) {
      if (propUpdate == null) {
        DtpRegistry.registerDtp(executor, "cloudt-common");
      } else {
        // 核心线程数超过当前最大线程数时先调大最大线程数
        if (propUpdate.getCorePoolSize() > executor.getMaximumPoolSize()) {
          // For example, with a current max of 4 and a request of core 6, max 10, the max becomes
          // 10 first so the core of 6 is accepted.
          executor.setMaximumPoolSize(propUpdate.getMaximumPoolSize());
        }
        // Core goes before max, so a shrink such as core 4/max 8 to core 2/max 3 never leaves max
        // below core.
        executor.setCorePoolSize(propUpdate.getCorePoolSize());
        executor.setMaximumPoolSize(propUpdate.getMaximumPoolSize());
        // A replacement factory only names threads created from now on, so existing workers keep
        // their old names.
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

  private static TaskWrapper taskWrapper() {
    // The outer function runs when a task is wrapped, the inner one when a worker runs it.
    // Clearing in finally resets the worker's context even if the task throws.
    return runnable -> {
      ContextTransferDelegate contextTransferDelegate = ContextTransferDelegate.getInstance();
      contextTransferDelegate.getContext();
      return () -> {
        contextTransferDelegate.setContext();
        try {
          runnable.run();
        } finally {
          contextTransferDelegate.clearContext();
        }
      };
    };
  }
}
