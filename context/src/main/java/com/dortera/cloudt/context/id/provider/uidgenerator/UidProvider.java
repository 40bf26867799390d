package com.dortera.cloudt.context.id.provider.uidgenerator;

import com.dortera.cloudt.context.id.provider.CloudtIdCreator;
import com.dortera.cloudt.context.id.provider.uidgenerator.worker.WorkerIdAssigner;

/**
 * 百度uid-generator ID生成器
 */
public class UidProvider implements CloudtIdCreator {

    private final UidGenerator uidGenerator;
    private final WorkerIdAssigner workerIdAssigner;

    public UidProvider(UidGenerator uidGenerator, WorkerIdAssigner workerIdAssigner) {
        this.uidGenerator = uidGenerator;
        this.workerIdAssigner = workerIdAssigner;
    }

    @Override
    public Long create() {
        // Every id comes from the injected generator.
        return uidGenerator.getUID();
    }

    /**
     * Renewing and releasing the workerId is left to the assigner. The manual assigner does
     * nothing for either.
     */
    @Override
    public void refreshWorkerAssigner() {
        workerIdAssigner.refreshAlive();
    }

    @Override
    public void destroy() {
        workerIdAssigner.destroy();
    }
}
