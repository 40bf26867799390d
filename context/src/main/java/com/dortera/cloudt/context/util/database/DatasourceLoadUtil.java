package com.dortera.cloudt.context.util.database;

import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

/**
 * 数据源加载工具
 */
public class DatasourceLoadUtil {

    private DatasourceLoadUtil() {
    }

    /**
     * 根据配置spring.datasource.*创建Hikari数据源
     *
     * @param environment 环境配置
     * @return 数据源，未配置时返回null
     */
    public static DataSource loadForHikari(Environment environment) {
        Binder binder = Binder.get(environment);
        DataSourceProperties properties = binder.bind("spring.datasource", DataSourceProperties.class).orElse(null);
        // A missing spring.datasource block or a blank url gives null rather than a pool, so
        // callers must handle null.
        if (properties == null || !StringUtils.hasText(properties.getUrl())) {
            return null;
        }
        HikariDataSource dataSource = properties.initializeDataSourceBuilder().type(HikariDataSource.class).build();
        // Binding onto the built pool lets spring.datasource.hikari.* settings override Hikari's
        // defaults after url and credentials are set.
        binder.bind("spring.datasource.hikari", Bindable.ofInstance(dataSource));
        return dataSource;
    }
}
