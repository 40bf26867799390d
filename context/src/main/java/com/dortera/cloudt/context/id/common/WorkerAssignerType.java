/*
 * Chooses whether worker slots are set by hand, or claimed through a database or Redis.
 */
package com.dortera.cloudt.context.id.common;

public enum WorkerAssignerType {
    /**
     * 手工管理
     */
    MANUAL,
    /**
     * 数据库自动分配
     */
    DATABASE,

    /**
     * REDIS自动分配
     */
    REDIS
}
