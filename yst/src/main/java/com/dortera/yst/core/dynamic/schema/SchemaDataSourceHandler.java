package com.dortera.yst.core.dynamic.schema;

/**
 * schema数据源处理
 */
public interface SchemaDataSourceHandler {
}
