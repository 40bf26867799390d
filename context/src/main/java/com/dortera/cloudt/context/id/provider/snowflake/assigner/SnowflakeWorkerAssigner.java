package com.dortera.cloudt.context.id.provider.snowflake.assigner;

import com.dortera.cloudt.context.id.common.WorkerAssigner;
import com.dortera.cloudt.context.id.provider.snowflake.WorkerInfo;

/**
 * 雪花算法：WorkerId分配
 *
 */
public interface SnowflakeWorkerAssigner extends WorkerAssigner {

    /**
     * 分配Worker信息
     */
    WorkerInfo assign();

}
