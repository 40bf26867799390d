package com.dortera.cloudt.context.id.provider.snowflake.micro;

/**
 * 雪花算法生成器：41位时间戳 + 5位dataCenterId + 5位workerId + 12位序号
 */
public class Snowflake extends cn.hutool.core.lang.Snowflake {

    /**
     * ~(-1L << 5) = 31, the largest value five bits can hold. Both ids share this limit.
     */
    private static final long MAX_ID = ~(-1L << 5);

    public Snowflake(long workerId, long dataCenterId) {
        super(workerId, dataCenterId);
    }

    public static long getMaxDataCenterId() {
        return MAX_ID;
    }

    public static long getMaxWorkerId() {
        return MAX_ID;
    }
}
