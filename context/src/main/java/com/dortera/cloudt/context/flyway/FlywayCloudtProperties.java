package com.dortera.cloudt.context.flyway;

import java.time.Duration;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Flyway配置
 */
@Data
@ConfigurationProperties(prefix = "dortera.flyway")
public class FlywayCloudtProperties {

    /**
     * 是否启用
     */
    private Boolean enabled = true;

    /**
     * 启动后自动执行系统脚本；为0或负数时不执行
     */
    private Duration autoMigrateAfterStart = Duration.ofSeconds(1);

    /**
     * 系统脚本位置
     */
    private String locationSys = "classpath:db/sys";

    /**
     * 租户脚本位置
     */
    private String locationTenant = "classpath:db/tenant";

    /**
     * flyway使用的数据库连接，为空则使用默认数据源
     */
    private String dbUrl;

    /**
     * These three go with dbUrl and describe the separate connection it names.
     */
    private String dbDriverClassName;

    private String dbUser;

    private String dbPassword;
}
