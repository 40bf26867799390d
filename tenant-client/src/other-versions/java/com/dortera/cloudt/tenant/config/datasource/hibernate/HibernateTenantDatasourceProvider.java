/*
 * Supplies Hibernate JDBC connections in multi-tenant mode: for each tenant identifier it lazily
 * creates and caches a DriverManagerConnectionProviderImpl built from the static URL, user and
 * password held by AbstractTenantDatasourceProvider, then switches every connection it hands out
 * to the schema of the thread's current tenant. Both caches are plain HashMaps guarded by
 * synchronized methods on this instance, and the database type for each identifier is fixed on its
 * first lookup.
 */
package com.dortera.cloudt.tenant.config.datasource.hibernate;

import cn.hutool.core.text.CharSequenceUtil;

import com.dortera.cloudt.tenant.config.datasource.AbstractTenantDatasourceProvider;
import com.dortera.cloudt.tenant.config.support.TenantContextHolder;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.engine.jdbc.connections.internal.DriverManagerConnectionProviderImpl;
import org.hibernate.engine.jdbc.connections.spi.AbstractMultiTenantConnectionProvider;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.springframework.orm.jpa.vendor.Database;
import org.springframework.util.StringUtils;

/**
 * Hibernate多租户连接提供者
 */
public class HibernateTenantDatasourceProvider extends AbstractMultiTenantConnectionProvider {
    private static final Logger log = LogManager.getLogger(HibernateTenantDatasourceProvider.class);

    private static final long serialVersionUID = -3009600657851822507L;

    /**
     * Keyed by tenant identifier and filled only through getConnectionProvider, under its lock.
     */
    private final Map<String, ConnectionProvider> connectionProviderMap = new HashMap<>();
    private final Map<String, Database> databaseMap = new HashMap<>();

    @Override
    public Connection getConnection(String tenantIdentifier) throws SQLException {
        // 当前租户对应的schema
        final String schema = getTenantSchema();
        // The schema comes from the thread's current tenant, not from tenantIdentifier; the
        // identifier only picks the cached provider and database type.
        final Database database = getDatabaseType(tenantIdentifier);
        log.info("use schema '{}' for tenant '{}'", schema, tenantIdentifier);

        // 生成切换schema的SQL语句
        final String command = AbstractTenantDatasourceProvider.generateSwitchSchemaSql(database, schema);

        // The connection is borrowed only after the switch SQL is built, so a failure while
        // building it leaves nothing to release.
        final Connection connection = super.getConnection(tenantIdentifier);
        // 提交切换schema的SQL语句
        try (Statement statement = connection.createStatement()) {
            statement.execute(command);
        } catch (SQLException | RuntimeException e) {
            // 切换失败时归还连接
            releaseConnection(tenantIdentifier, connection);
            throw e;
        }

        return connection;
    }

    @Override
    protected ConnectionProvider getAnyConnectionProvider() {
        // Requests not tied to a tenant use the provider cached under
        // TenantContextHolder.ANONYMOUS_IDENTIFIER.
        return getConnectionProvider(TenantContextHolder.ANONYMOUS_IDENTIFIER);
    }

    @Override
    protected ConnectionProvider selectConnectionProvider(String tenantIdentifier) {
        return getConnectionProvider(tenantIdentifier);
    }

    /**
     * With default schema app and tenant schema t1 the result is app_t1; with a blank default it
     * is just t1. No current tenant, or a blank tenant schema name, falls back to the default
     * schema, which may itself be null.
     */
    private String getTenantSchema() {
        // 首先获取当前请求的租户信息
        return Optional.ofNullable(TenantContextHolder.getCurrentTenant()).map(t -> {
            if (CharSequenceUtil.isBlank(t.getSchemaName())) {
                return null;
            }
            // 需要拼接租户自定义的schema名称和默认的schema名称
            String prefix = CharSequenceUtil.isBlank(AbstractTenantDatasourceProvider.getDefaultSchema()) ? "" : AbstractTenantDatasourceProvider.getDefaultSchema() + "_";
            return prefix + t.getSchemaName();
        }).filter(StringUtils::hasText).orElse(AbstractTenantDatasourceProvider.getDefaultSchema());
    }

    /**
     * The first lookup for an identifier stores the current static database type, and later
     * changes to that static value don't reach identifiers already cached. A cached null can't be
     * told apart from a miss, so it is read again on every call.
     */
    private synchronized Database getDatabaseType(String tenantIdentifier) {
        return Optional.ofNullable(tenantIdentifier).map(databaseMap::get).orElseGet(() -> {
            Database db = AbstractTenantDatasourceProvider.getDatabaseType();
            databaseMap.put(tenantIdentifier, db);
            return db;
        });
    }

    private synchronized ConnectionProvider getConnectionProvider(String tenantIdentifier) {
        // Creation runs inside this synchronized method, so concurrent first requests for one
        // identifier produce a single provider; a null identifier reaches
        // createNewConnectionProvider and ends in its RuntimeException.
        return Optional.ofNullable(tenantIdentifier).map(connectionProviderMap::get).orElseGet(() -> createNewConnectionProvider(tenantIdentifier));
    }

    private ConnectionProvider createNewConnectionProvider(String tenantIdentifier) {
        return Optional.ofNullable(tenantIdentifier).map(this::createConnectionProvider).map(connectionProvider -> {
            connectionProviderMap.put(tenantIdentifier, connectionProvider);
            return connectionProvider;
        }).orElseThrow(() -> new RuntimeException("Cannot create new connection provider for tenant: " + tenantIdentifier));
    }

    private ConnectionProvider createConnectionProvider(String tenantIdentifier) {
        return Optional.ofNullable(tenantIdentifier).map(this::getHibernatePropertiesForTenantId).map(this::initConnectionProvider).orElse(null);
    }

    private Properties getHibernatePropertiesForTenantId(String tenantId) {
        Properties properties = new Properties();
        // Properties rejects null values, so all three static settings must be set before the
        // first connection; every tenant id gets these same settings.
        properties.setProperty("hibernate.connection.url", AbstractTenantDatasourceProvider.getDbUrl());
        properties.setProperty("hibernate.connection.username", AbstractTenantDatasourceProvider.getDbUser());
        properties.setProperty("hibernate.connection.password", AbstractTenantDatasourceProvider.getDbPassword());
        return properties;
    }

    private ConnectionProvider initConnectionProvider(Properties hibernateProperties) {
        DriverManagerConnectionProviderImpl connectionProvider = new DriverManagerConnectionProviderImpl();
        connectionProvider.configure(hibernateProperties);
        return connectionProvider;
    }
}
