package com.dortera.cloudt.tenant.util.export;

import com.dortera.cloudt.tenant.util.export.database.TableCreate;

import lombok.Data;

/**
 * 数据库表结构导出参数
 */
@Data
public class DataBaseExport {

    /**
     * jdbcUrl, username, password and driverClassName must all be non-blank; the exporter checks
     * this before connecting.
     */
    private String jdbcUrl;

    private String username;

    private String password;

    private String driverClassName;

    /**
     * 导出的表, 为空时导出所有表
     */
    private String[] tables;

    /**
     * 表名是否区分大小写(不加引号)
     */
    private boolean tableNameSensitive;

    /**
     * 列名是否区分大小写(不加引号)
     */
    private boolean columnNameSensitive;

    /**
     * 建表方式
     */
    private TableCreate tableCreate = TableCreate.CREATE;
}
