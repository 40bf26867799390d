package com.dortera.cloudt.context.util.database;

import org.springframework.orm.jpa.vendor.Database;

/**
 * SQL工具
 */
public class SqlUtil {

    private SqlUtil() {
    }

    /**
     * 生成切换schema的SQL
     *
     * @param database 数据库类型
     * @param schema   schema
     * @return SQL
     */
    public static String generateSwitchSchemaSql(Database database, String schema) {
        // A null database throws NullPointerException from the switch. schema is appended as
        // given, and unlisted databases get the generic SET SCHEMA form.
        switch (database) {
            case MYSQL:
            case SQL_SERVER:
                return "use " + schema;
            case ORACLE:
                return "ALTER SESSION SET CURRENT_SCHEMA = " + schema;
            case POSTGRESQL:
                return "SET search_path TO " + schema;
            default:
                return "SET SCHEMA " + schema;
        }
    }
}
