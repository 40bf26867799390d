package com.dortera.cloudt.tenant.config.datasource;

import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.context.event.ApplicationContextInitializedEvent;
import org.springframework.boot.context.properties.bind.BindResult;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.SmartApplicationListener;
import org.springframework.core.env.Environment;
import org.springframework.lang.NonNull;
import org.springframework.orm.jpa.vendor.Database;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 多租户数据源事件监听
 *
 */
@Configuration(proxyBeanMethods = false)
public class TenantDataSourceListener implements SmartApplicationListener, InitializingBean {

    @Override
    public boolean supportsEventType(Class<? extends ApplicationEvent> eventType) {
        // Accepts ApplicationContextInitializedEvent and any of its supertypes. onApplicationEvent
        // then narrows to the exact event.
        return eventType.isAssignableFrom(ApplicationContextInitializedEvent.class);
    }

    @Override
    public void onApplicationEvent(@NonNull ApplicationEvent event) {
        if (event instanceof ApplicationContextInitializedEvent) {
            Environment env = ((ApplicationContextInitializedEvent) event).getApplicationContext().getEnvironment();
            // The data source is loaded first because the database type is read from its JDBC URL.
            DataSource dataSource = loadingDataSource(env);
            loadingDefaultSchema(env);
            loadingDatabase(env, dataSource);
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // The early context event fires before beans are created. Startup fails here if that event
        // did not set the schema and data source.
        Assert.hasText(AbstractTenantDatasourceProvider.getDefaultSchema(), "默认租户schema为空");
        Assert.notNull(AbstractTenantDatasourceProvider.getDefaultDataSource(), "默认数据源为空");
    }

    /**
     * 加载数据库类型
     */
    private Database loadingDatabase(Environment env, DataSource ds) {
        Database database = null;
        if (ds instanceof HikariDataSource) {
            String url = ((HikariDataSource) ds).getJdbcUrl();
            database = AbstractTenantDatasourceProvider.getDatabaseTypeByUrl(url);
            if (database != null) {
                AbstractTenantDatasourceProvider.setDatabaseType(database);
                return database;
            }
        }
        // This is used when the data source is not Hikari or its URL gives no known type. The
        // value is upper-cased to match the enum, so mysql becomes MYSQL. If neither source
        // applies, the type stays unset and null is returned.
        String dbTypeStr = env.getProperty("spring.jpa.database");
        if (StringUtils.hasText(dbTypeStr)) {
            try {
                database = Database.valueOf(dbTypeStr.toUpperCase());
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("未知的数据库类型spring.jpa.database：" + dbTypeStr, e);
            }
            if (database != null) {
                AbstractTenantDatasourceProvider.setDatabaseType(database);
                return database;
            }
        }
        return database;
    }

    /**
     * 加载默认租户schema
     */
    private String loadingDefaultSchema(Environment env) {
        String schema = env.getProperty("dortera.tenant.client.default-schema");
        if (StringUtils.hasText(schema)) {
            AbstractTenantDatasourceProvider.setDefaultSchema(schema);
        }
        return schema;
    }

    /**
     * 加载数据源
     */
    private DataSource loadingDataSource(Environment env) {
        DataSource dataSource = loadDataSourceBySharding(env);
        if (dataSource == null) {
            dataSource = loadDataSourceByHikari(env);
        }
        // This may store null when neither ShardingSphere nor Hikari is configured.
        // afterPropertiesSet then rejects it.
        AbstractTenantDatasourceProvider.setDefaultDataSource(dataSource);
        return dataSource;
    }

    /**
     * 加载shardingsphere的数据源
     */
    private DataSource loadDataSourceBySharding(Environment env) {
        String prefix = "spring.shardingsphere.datasource.";
        Boolean enabled = env.getProperty("spring.shardingsphere.enabled", Boolean.class);
        // Only an explicit false skips ShardingSphere, so a missing property still attempts it.
        if (Boolean.FALSE.equals(enabled)) {
            return null;
        }
        String datasourceName = env.getProperty(prefix + "name");
        if (!StringUtils.hasText(datasourceName)) {
            datasourceName = env.getProperty(prefix + "names");
            if (StringUtils.hasText(datasourceName)) {
                // The first listed name is used, so "ds0 , ds1" resolves to ds0 after trimming.
                datasourceName = datasourceName.split(",")[0];
            }
        }
        if (!StringUtils.hasText(datasourceName)) {
            return null;
        }
        String datasourceKey = prefix + datasourceName.trim();
        String datasourceType = env.getProperty(datasourceKey + ".type");
        // The type must be a fully qualified DataSource class name. Its properties are bound from
        // spring.shardingsphere.datasource.<name>.*.
        Assert.hasText(datasourceType, "未知shardingSphere配置的数据源类型");
        Class<DataSource> dataSourceClass = null;
        try {
            dataSourceClass = (Class<DataSource>)Class.forName(datasourceType);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("未找到数据源类型class：" + datasourceType, e);
        }
        BindResult<DataSource> dataSourceBindResult = Binder.get(env).bind(datasourceKey, dataSourceClass);
        if (dataSourceBindResult.isBound()) {
            return dataSourceBindResult.get();
        }
        throw new RuntimeException("初始化数据源失败");
    }

    /**
     * 加载hikari的数据源
     */
    private HikariDataSource loadDataSourceByHikari(Environment env) {
        String prefix = "spring.datasource.hikari";
        String jdbcUrl = env.getProperty(prefix + ".jdbc-url");
        // Without spring.datasource.hikari.jdbc-url, no Hikari data source is built.
        if (!StringUtils.hasText(jdbcUrl)) {
            return null;
        }
        BindResult<HikariDataSource> dataSourceBindResult = Binder.get(env).bind(prefix, HikariDataSource.class);
        if (dataSourceBindResult.isBound()) {
            return dataSourceBindResult.get();
        }
        throw new RuntimeException("初始化数据源失败");
    }
}
