/*
 * Base for snowflake worker assigners: assign() claims a data center id and a worker id once,
 * through the subclass's distribute(), and caches the result for every later call. The database
 * and Redis subclasses keep their own copies of the ids, which their refreshAlive and destroy
 * read, so those calls depend on assign() having succeeded.
 */
package com.dortera.cloudt.context.id.provider.snowflake.assigner;

import cn.hutool.core.util.ObjectUtil;

import com.dortera.cloudt.context.id.provider.snowflake.WorkerInfo;
import com.dortera.cloudt.context.util.SystemUtil;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Worker信息生成抽象类
 *
 */
abstract class AbstractSnowflakeWorkerAssigner implements SnowflakeWorkerAssigner {

    private static final Logger log = LogManager.getLogger(AbstractSnowflakeWorkerAssigner.class);

    /**
     * Per-instance flag set when distribute() starts; it is cleared again if distribute() throws,
     * so a later assign() can retry.
     */
    private final AtomicBoolean INITIALIZING = new AtomicBoolean(false);

    private volatile WorkerInfo workerInfo;

    /**
     * 子类实现：分配WorkerInfo
     * @return
     */
    protected abstract WorkerInfo distribute();

    @Override
    public WorkerInfo assign() {

        if (workerInfo != null) {
            return workerInfo;
        }

        // The lock is the class object, which every assigner in the JVM shares, so no two
        // assigners run distribute() at the same time.
        synchronized (AbstractSnowflakeWorkerAssigner.class) {

            if (INITIALIZING.compareAndSet(false, true)) {

                try {
                    workerInfo = this.distribute();
                } catch (RuntimeException e) {
                    INITIALIZING.set(false);
                    throw e;
                }
                log.info("Id生成器Worker信息：{}-{}", workerInfo.getDataCenterId(), workerInfo.getWorkerId());

                return workerInfo;
            } else {

                // Reached when an earlier call already ran distribute() under this lock.
                return workerInfo;
            }
        }
    }

    /**
     * 获取IP地址
     * @return
     */
    protected String getIp() {

        InetAddress address = SystemUtil.getCurrentAddress();

        // Falls back to the loopback address when the host address is null.
        return ObjectUtil.defaultIfNull(address.getHostAddress(), "127.0.0.1");
    }
}
