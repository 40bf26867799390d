/*
 * Adds choosing this instance's worker ID to the WorkerAssigner contract; implementations return
 * the claimed ID.
 */
package com.dortera.cloudt.context.id.provider.uidgenerator.worker;

import com.dortera.cloudt.context.id.common.WorkerAssigner;

public interface WorkerIdAssigner extends WorkerAssigner {

    /**
     * 分配一个workerId
     */
    long assignWorkerId();

}
