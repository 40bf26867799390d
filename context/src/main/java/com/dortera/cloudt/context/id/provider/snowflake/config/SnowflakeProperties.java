package com.dortera.cloudt.context.id.provider.snowflake.config;

import java.io.Serializable;

import lombok.Data;

/**
 * 雪花算法配置
 */
@Data
public class SnowflakeProperties implements Serializable {

    /**
     * A null or blank cachePrefix keeps the Redis assigner's default prefix.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 数据中心ID，手工分配时使用
     */
    private Long dataCenterId;

    /**
     * 工作机器ID，手工分配时使用
     */
    private Long workerId;

    /**
     * Redis分配时的key前缀，默认cloudt_snowflake
     */
    private String cachePrefix;
}
