/*
 * Shared helpers for worker-ID assigners: the largest ID the configured worker bits allow, and the
 * host address stored with a claimed ID.
 */
package com.dortera.cloudt.context.id.provider.uidgenerator.worker;

import cn.hutool.core.util.ObjectUtil;

import com.dortera.cloudt.context.id.config.IdProperties;
import com.dortera.cloudt.context.util.SystemUtil;

import java.net.InetAddress;

/**
 * 工作者ID分配者抽象
 */
abstract class AbstractWorkerIdAssigner implements WorkerIdAssigner {

    /**
     * Sets the low workerBits bits, so with 10 bits ~(-1L << 10) is 1023.
     */
    protected long maxWorkerId(IdProperties idProperties) {
        // maxWorkerId = -1 ^ (-1 << workerBits)
        return ~(-1L << idProperties.getUid().getWorkerBits());
    }

    /**
     * 获取本机ip
     */
    protected String getIp() {
        InetAddress address = SystemUtil.getCurrentAddress();
        return ObjectUtil.defaultIfNull(address.getHostAddress(), "127.0.0.1");
    }
}
