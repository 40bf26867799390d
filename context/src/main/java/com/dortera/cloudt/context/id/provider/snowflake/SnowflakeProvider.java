package com.dortera.cloudt.context.id.provider.snowflake;

import com.dortera.cloudt.context.id.provider.CloudtIdCreator;
import com.dortera.cloudt.context.id.provider.snowflake.assigner.SnowflakeWorkerAssigner;
import com.dortera.cloudt.context.id.provider.snowflake.micro.Snowflake;

/**
 * 雪花算法ID生成器
 */
public class SnowflakeProvider implements CloudtIdCreator {

    private final SnowflakeWorkerAssigner workerAssigner;
    private final Snowflake snowflake;

    public SnowflakeProvider(SnowflakeWorkerAssigner workerAssigner) {
        this.workerAssigner = workerAssigner;
        // A worker is claimed in the constructor, so construction fails if no worker id can be
        // assigned.
        WorkerInfo workerInfo = workerAssigner.assign();
        this.snowflake = new Snowflake(workerInfo.getWorkerId(), workerInfo.getDataCenterId());
    }

    @Override
    public Long create() {
        return snowflake.nextId();
    }

    @Override
    public void refreshWorkerAssigner() {
        // Called on each heart-beat to keep this worker's claim alive.
        workerAssigner.refreshAlive();
    }

    @Override
    public void destroy() {
        workerAssigner.destroy();
    }
}
