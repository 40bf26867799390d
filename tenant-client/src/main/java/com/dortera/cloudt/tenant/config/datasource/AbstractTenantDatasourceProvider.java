/*
 * Keeps one JVM-wide set of static settings: the default schema and its connection details, the
 * database type, and whether tenants get separate schemas. It also has two pure helpers. The four
 * string setters are write-once: the first non-blank value sticks and later calls are ignored. The
 * data source, database type and separate flag are overwritten on each call. getTenantSchema
 * builds tenant schema names from the stored default schema, so setDefaultSchema must run before
 * any schema is named. getDatabaseTypeByUrl maps a JDBC URL to a Spring Database constant.
 */
package com.dortera.cloudt.tenant.config.datasource;

import javax.sql.DataSource;

import org.springframework.orm.jpa.vendor.Database;
import org.springframework.util.StringUtils;

/**
 * 租户数据源提供者抽象父类
 *
 */
public abstract class AbstractTenantDatasourceProvider {

    /**
     * 默认schema
     */
    private static String defaultSchema;
    /**
     * 默认schema的base-url
     */
    private static String dbUrl;
    /**
     * 默认schema链接的base database user
     */
    private static String dbUser;
    /**
     * 默认schema链接的base database password
     */
    private static String dbPassword;
    /**
     * 默认数据源
     */
    private static DataSource defaultDataSource;
    /**
     * 数据库类型
     */
    private static Database databaseType;
    /**
     * 是否按租户分库(schema)
     */
    private static boolean databaseSeparate;

    /**
     * With the only constructor private, no instance and no outside subclass can be created, so
     * all access goes through the static members.
     */
    private AbstractTenantDatasourceProvider() {

    }

    public static String getDefaultSchema() {
        return defaultSchema;
    }


    public static void setDefaultSchema(String defaultSchema) {
        // Assigns only when nothing with text is stored yet and the argument has text; e.g.
        // setDefaultSchema("base") then setDefaultSchema("other") leaves "base", and a null or
        // blank argument changes nothing.
        if (!StringUtils.hasText(AbstractTenantDatasourceProvider.defaultSchema)
                && StringUtils.hasText(defaultSchema)) {
            AbstractTenantDatasourceProvider.defaultSchema = defaultSchema;
        }
    }

    public static String getDbUrl() {
        return dbUrl;
    }

    public static void setDbUrl(String dbUrl) {
        if (!StringUtils.hasText(AbstractTenantDatasourceProvider.dbUrl)
                && StringUtils.hasText(dbUrl)) {
            AbstractTenantDatasourceProvider.dbUrl = dbUrl;
        }
    }

    public static String getDbUser() {
        return dbUser;
    }

    public static void setDbUser(String dbUser) {
        if (!StringUtils.hasText(AbstractTenantDatasourceProvider.dbUser)
                && StringUtils.hasText(dbUser)) {
            AbstractTenantDatasourceProvider.dbUser = dbUser;
        }
    }

    public static String getDbPassword() {
        return dbPassword;
    }

    public static void setDbPassword(String dbPassword) {
        if (!StringUtils.hasText(AbstractTenantDatasourceProvider.dbPassword)
                && StringUtils.hasText(dbPassword)) {
            AbstractTenantDatasourceProvider.dbPassword = dbPassword;
        }
    }

    public static DataSource getDefaultDataSource() {
        return defaultDataSource;
    }

    public static void setDefaultDataSource(DataSource defaultDataSource) {
        // Unlike the string setters, this overwrites unconditionally, including with null.
        AbstractTenantDatasourceProvider.defaultDataSource = defaultDataSource;
    }

    public static Database getDatabaseType() {
        return databaseType;
    }

    public static void setDatabaseType(Database databaseType) {
        AbstractTenantDatasourceProvider.databaseType = databaseType;
    }

    public static boolean isDatabaseSeparate() {
        return databaseSeparate;
    }

    public static void setDatabaseSeparate(boolean databaseSeparate) {
        AbstractTenantDatasourceProvider.databaseSeparate = databaseSeparate;
    }

    /**
     * 租户的schema名称: 默认schema_租户schema, 创建(flyway)和切换(hibernate)都按此规则
     */
    public static String getTenantSchema(String schemaName) {
        // With default schema "base", "t1" becomes "base_t1"; with a blank or unset default it
        // stays "t1".
        return StringUtils.hasText(defaultSchema) ? defaultSchema + "_" + schemaName : schemaName;
    }

    /**
     * 根据jdbc url获取数据库类型, 未知时返回null
     */
    public static Database getDatabaseTypeByUrl(String url) {
        String[] parts = url == null ? new String[0] : url.split(":");
        if (parts.length < 2) {
            return null;
        }
        switch (parts[1].toLowerCase()) {
            case "mysql":
            case "mariadb":
                return Database.MYSQL;
            case "oracle":
                return Database.ORACLE;
            case "postgresql":
                return Database.POSTGRESQL;
            case "sqlserver":
                return Database.SQL_SERVER;
            case "h2":
                return Database.H2;
            default:
                return null;
        }
    }
}
