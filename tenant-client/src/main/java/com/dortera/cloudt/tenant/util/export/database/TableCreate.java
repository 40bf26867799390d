package com.dortera.cloudt.tenant.util.export.database;

/**
 * 表创建模式
 *
 */
public enum TableCreate {

    /**
     * 不判断是否存在直接创建表（数据库存在相同表时会报错）
     */
    CREATE,

    /**
     * 在建表DDL前判断表是否存在，如果不存在再创建，否则不会创建该表
     */
    CREATE_IF_NO_EXISTS,

    /**
     * 在建表DDL前判断表是否存在，如果存在会先删除表再创建新表
     */
    DROP_BEFORE_CREATE
}
