/*
 * Supplies Hibernate with tenant connections that all come from one shared default data source and
 * are kept apart by switching the connection's schema. For each request, getConnection picks the
 * schema from the separation setting and the session tenant. It then looks up the cached database
 * type, builds the switch statement for that type through SqlUtil, and borrows a connection. The
 * statement runs on that connection before it is handed back.
 */
package com.dortera.cloudt.tenant.config.datasource.hibernate;

import cn.hutool.core.text.CharSequenceUtil;

import com.dortera.cloudt.context.util.database.SqlUtil;
import com.dortera.cloudt.tenant.TenantClient;
import com.dortera.cloudt.tenant.config.datasource.AbstractTenantDatasourceProvider;
import com.dortera.yst.system.dto.SysTenantDTO;

import java.io.Serial;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.engine.jdbc.connections.spi.AbstractDataSourceBasedMultiTenantConnectionProviderImpl;
import org.springframework.orm.jpa.vendor.Database;

/**
 * {@link AbstractDataSourceBasedMultiTenantConnectionProviderImpl}的Datasource实现
 */
public class HibernateTenantDatasourceProvider extends AbstractDataSourceBasedMultiTenantConnectionProviderImpl {

    private static final Logger log = LogManager.getLogger(HibernateTenantDatasourceProvider.class);

    @Serial
    private static final long serialVersionUID = -3009600657851822507L;

    /**
     * 数据库类型, 由于使用的场景不会经常变动, 将其保存只减少其后调用
     */
    private final Map<String, Database> DATABASE_MAP = new HashMap<>();

    /**
     * The schema and switch command are worked out before a connection is borrowed, so a failure
     * there leaves no connection to give back.
     */
    @Override
    public Connection getConnection(String tenantIdentifier) throws SQLException {
        String schema = getTenantSchema();
        Database database = getDatabaseType(tenantIdentifier);
        log.debug("use schema '{}' for tenant '{}'", schema, tenantIdentifier);
        String command = SqlUtil.generateSwitchSchemaSql(database, schema);
        Connection con = super.getConnection(tenantIdentifier);
        try (Statement statement = con.createStatement()) {
            statement.execute(command);
        } catch (SQLException | RuntimeException e) {
            // 切换失败时归还连接
            releaseConnection(tenantIdentifier, con);
            // Rethrowing keeps the caller from ever receiving a connection that is still on its
            // previous schema.
            throw e;
        }
        return con;
    }

    /**
     * Both selectors ignore the identifier and return the default data source, so tenant
     * separation rests on the schema switch in getConnection.
     */
    @Override
    protected DataSource selectAnyDataSource() {
        return AbstractTenantDatasourceProvider.getDefaultDataSource();
    }

    @Override
    protected DataSource selectDataSource(String tenantIdentifier) {
        return AbstractTenantDatasourceProvider.getDefaultDataSource();
    }

    /**
     * 获取当前用户Schema名字.
     */
    private String getTenantSchema() {
        // 未按租户分库时, 直接使用默认schema
        if (!AbstractTenantDatasourceProvider.isDatabaseSeparate()) {
            return AbstractTenantDatasourceProvider.getDefaultSchema();
        }

        // Reached only when databases are separated per tenant; the schema comes from the session
        // tenant, not from the identifier Hibernate passes in.
        SysTenantDTO tenant = TenantClient.getSessionTenant();
        if (tenant == null || CharSequenceUtil.isBlank(tenant.getSchemaName())) {
            // 无租户信息或租户无schema, 使用默认schema
            return AbstractTenantDatasourceProvider.getDefaultSchema();
        }

        return AbstractTenantDatasourceProvider.getTenantSchema(tenant.getSchemaName());
    }

    /**
     * Synchronized because the cache is a plain HashMap shared by all callers. The stored type is
     * fetched without using the identifier. A null identifier never hits the cache, because
     * ofNullable yields empty, so its type is fetched on every call.
     */
    private synchronized Database getDatabaseType(String tenantIdentifier) {
        return Optional.ofNullable(tenantIdentifier).map(DATABASE_MAP::get).orElseGet(() -> {
            Database db = AbstractTenantDatasourceProvider.getDatabaseType();
            DATABASE_MAP.put(tenantIdentifier, db);
            return db;
        });
    }

}
