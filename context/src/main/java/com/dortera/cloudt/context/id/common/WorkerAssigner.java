/*
 * Contract for worker-slot holders: renew their liveness, and release them on shutdown.
 */
package com.dortera.cloudt.context.id.common;

public interface WorkerAssigner {

    /**
     * 刷新存活时间
     */
    void refreshAlive();

    /**
     * 销毁资源
     */
    void destroy();
}
