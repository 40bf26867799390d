/*
 * Fills the static defaults of AbstractTenantDatasourceProvider from the Environment when the
 * ApplicationContextInitializedEvent fires. This runs before any tenant datasource provider bean
 * can read those defaults. It sets the default DataSource, the default schema, the database type
 * and the database-separate flag. The bean's afterPropertiesSet asserts that the schema and
 * DataSource were set. Bean initialization therefore fails if the event handling did not run first
 * or found no schema.
 */
package com.dortera.cloudt.tenant.config.datasource;

import com.dortera.cloudt.context.util.database.DatasourceLoadUtil;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationContextInitializedEvent;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.SmartApplicationListener;
import org.springframework.core.env.Environment;
import org.springframework.lang.NonNull;
import org.springframework.orm.jpa.vendor.Database;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(prefix = "dortera.tenant.client", name = "enabled", havingValue = "true", matchIfMissing = true)
public class TenantDataSourceListener implements SmartApplicationListener, InitializingBean {

    @Override
    public boolean supportsEventType(Class<? extends ApplicationEvent> eventType) {
        // The check is reversed on purpose. It accepts ApplicationContextInitializedEvent and any
        // supertype such as ApplicationEvent, which is why onApplicationEvent repeats the
        // instanceof check.
        return eventType.isAssignableFrom(ApplicationContextInitializedEvent.class);
    }

    @Override
    public void onApplicationEvent(@NonNull ApplicationEvent event) {
        if (event instanceof ApplicationContextInitializedEvent) {
            Environment env = ((ApplicationContextInitializedEvent) event).getApplicationContext().getEnvironment();
            // The DataSource is loaded first because loadingDatabase needs it to read the JDBC
            // URL.
            DataSource dataSource = loadingDataSource(env);
            loadingDefaultSchema(env);
            loadingDatabase(env, dataSource);
            loadingDatabaseSeparate(env);
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        Assert.hasText(AbstractTenantDatasourceProvider.getDefaultSchema(), "默认租户schema为空");
        Assert.notNull(AbstractTenantDatasourceProvider.getDefaultDataSource(), "默认数据源为空");
    }

    private void loadingDatabaseSeparate(Environment env) {
        String enabled = env.getProperty("dortera.tenant.client.database-separate");
        // A missing property means separate, and any case of "true" means separate. Any other
        // value, such as "yes", gives false.
        boolean separate = enabled == null || "true".equalsIgnoreCase(enabled);
        AbstractTenantDatasourceProvider.setDatabaseSeparate(separate);
    }

    private Database loadingDatabase(Environment env, DataSource dataSource) {
        Database database = null;
        // The JDBC URL of a Hikari pool takes priority over the spring.jpa.database property. The
        // property is read only when the URL yields no type.
        if (dataSource instanceof HikariDataSource) {
            database = AbstractTenantDatasourceProvider.getDatabaseTypeByUrl(((HikariDataSource) dataSource).getJdbcUrl());
            if (database != null) {
                AbstractTenantDatasourceProvider.setDatabaseType(database);
                return database;
            }
        }
        String dbTypeStr = env.getProperty("spring.jpa.database");
        if (StringUtils.hasText(dbTypeStr)){
            try {
                // Upper-casing lets "mysql" resolve to Database.MYSQL. An unknown name is rethrown
                // with the offending property value in the message.
                database = Database.valueOf(dbTypeStr.toUpperCase());
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("未知的数据库类型spring.jpa.database：" + dbTypeStr, e);
            }
            if (database != null) {
                AbstractTenantDatasourceProvider.setDatabaseType(database);
                return database;
            }
        }
        // Null when neither source gives a type, in which case the database type is left
        // unchanged. The caller ignores this return value.
        return database;
    }


    private String loadingDefaultSchema(Environment env) {
        String schema = env.getProperty("dortera.tenant.client.default-schema");
        // A blank or missing property leaves any earlier default schema in place. If none was ever
        // set, afterPropertiesSet fails its assertion.
        if (StringUtils.hasText(schema)) {
            AbstractTenantDatasourceProvider.setDefaultSchema(schema);
        }
        return schema;
    }

    private DataSource loadingDataSource(Environment env) {
        // The pool is built from Environment properties, since no DataSource bean exists yet at
        // this stage.
        DataSource dataSource = DatasourceLoadUtil.loadForHikari(env);
        AbstractTenantDatasourceProvider.setDefaultDataSource(dataSource);
        return dataSource;
    }

}
