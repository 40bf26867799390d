package com.dortera.cloudt.tenant.config.datasource;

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

    private AbstractTenantDatasourceProvider() {

    }

    public static String getDefaultSchema() {
        return defaultSchema;
    }


    public static void setDefaultSchema(String defaultSchema) {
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
}
