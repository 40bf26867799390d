package com.dortera.cloudt.context.id.config;

/**
 * ID生成方案
 *
 */
public enum GenType {

    /**
     * 雪花算法
     */
    SNOWFLAKE,

    /**
     * 百度uid-generator
     */
    UID_GENERATOR;
}
