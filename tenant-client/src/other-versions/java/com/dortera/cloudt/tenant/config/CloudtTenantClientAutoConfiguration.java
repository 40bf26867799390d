/*
 * Spring auto-configuration for the tenant client, active unless dortera.tenant.client.enabled is
 * set to something other than true, and ordered after the Flyway configuration whose FlywayHelper
 * and FlywayBuilder it consumes. It builds TenantProvider on a Dubbo reference to
 * TenantRpcProvider and passes it to ClientSyncTenantProvider for schema migration, which
 * TenantSchemaInitializer runs with a TaskExecutor, and to the request interceptor, which the
 * servlet-only nested configuration registers on the configured path pattern. A nested listener
 * copies default-schema connection settings from the Environment into static fields of
 * AbstractTenantDatasourceProvider once the application context is initialized.
 */
package com.dortera.cloudt.tenant.config;

import com.dortera.cloudt.context.flyway.FlywayBuilder;
import com.dortera.cloudt.context.flyway.FlywayCloudtAutoConfiguration;
import com.dortera.cloudt.context.flyway.support.FlywayHelper;
import com.dortera.cloudt.tenant.config.datasource.AbstractTenantDatasourceProvider;
import com.dortera.cloudt.tenant.config.support.TenantContextTransfer;
import com.dortera.cloudt.tenant.config.support.TenantRequestInterceptor;
import com.dortera.cloudt.tenant.initializer.TenantSchemaInitializer;
import com.dortera.cloudt.tenant.provider.ClientSyncTenantProvider;
import com.dortera.cloudt.tenant.provider.TenantProvider;
import com.dortera.cloudt.tenant.rpc.TenantRpcProvider;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.event.ApplicationContextInitializedEvent;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.event.SmartApplicationListener;
import org.springframework.core.env.Environment;
import org.springframework.core.task.TaskExecutor;
import org.springframework.lang.NonNull;
import org.springframework.orm.jpa.vendor.Database;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 当前客户端的多租户自动配置
 */
@Configuration
@ConditionalOnProperty(prefix = "dortera.tenant.client", name = "enabled", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties(TenantClientProperties.class)
@AutoConfigureAfter(FlywayCloudtAutoConfiguration.class)
@Import(CloudtTenantClientAutoConfiguration.TenantWebServletConfiguration.class)
public class CloudtTenantClientAutoConfiguration {

    private final TenantClientProperties clientProperties;

    public CloudtTenantClientAutoConfiguration(TenantClientProperties clientProperties) {
        this.clientProperties = clientProperties;
    }

    /**
     * Set by Dubbo field injection, not by the constructor; tenantProvider() wraps whatever it
     * holds when that bean is created.
     */
    @DubboReference
    private TenantRpcProvider tenantRpcProvider;

    @Bean
    public TenantProvider tenantProvider() {
        return new TenantProvider(tenantRpcProvider);
    }

    @Bean
    public ClientSyncTenantProvider clientSyncTenantProvider(TenantProvider tenantProvider, FlywayHelper flywayHelper, FlywayBuilder flywayBuilder) {
        return new ClientSyncTenantProvider(clientProperties, tenantProvider, flywayHelper, flywayBuilder);
    }

    @Bean
    public TenantSchemaInitializer tenantSchemaInitializer(ClientSyncTenantProvider clientSyncTenantProvider, TaskExecutor taskExecutor) {
        return new TenantSchemaInitializer(clientSyncTenantProvider, taskExecutor);
    }

    @Bean
    public TenantRequestInterceptor tenantRequestInterceptor() {
        // Calling tenantProvider() inside this @Configuration class goes through Spring's
        // bean-method proxy, so the interceptor gets the same singleton TenantProvider as the
        // other beans rather than a second instance.
        return new TenantRequestInterceptor(tenantProvider(), clientProperties);
    }

    @Bean
    public TenantContextTransfer tenantContextTransfer() {
        return new TenantContextTransfer();
    }

    /**
     * 添加请求拦截器
     */
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    static class TenantWebServletConfiguration implements WebMvcConfigurer {

        private final TenantClientProperties clientProperties;
        private final TenantRequestInterceptor tenantRequestInterceptor;

        public TenantWebServletConfiguration(TenantClientProperties clientProperties, TenantRequestInterceptor tenantRequestInterceptor) {
            this.clientProperties = clientProperties;
            this.tenantRequestInterceptor = tenantRequestInterceptor;
        }

        @Override
        public void addInterceptors(InterceptorRegistry registry) {
            // Only request paths matching the pattern from TenantClientProperties pass through the
            // interceptor.
            registry.addInterceptor(tenantRequestInterceptor).addPathPatterns(clientProperties.getPathPattern());
        }
    }

    /**
     * 客户端多租户事件监听器，在带有上下文的应用程序初始化后监听{@link ApplicationEvent}
     */
    static class TenantEnvironmentPreparedListener implements SmartApplicationListener {

        @Override
        public boolean supportsEventType(Class<? extends ApplicationEvent> eventType) {
            // True for ApplicationContextInitializedEvent and for any of its supertypes such as
            // ApplicationEvent, so other kinds of events can reach onApplicationEvent; the
            // instanceof check there filters them out.
            return eventType.isAssignableFrom(ApplicationContextInitializedEvent.class);
        }

        @Override
        public void onApplicationEvent(@NonNull ApplicationEvent event) {
            if (event instanceof ApplicationContextInitializedEvent) {
                Environment environment = ((ApplicationContextInitializedEvent) event).getApplicationContext().getEnvironment();
                // 设置共享租户默认的schema名称
                updateTenantDefaultSchema(environment);
            }
        }

        /**
         * Missing properties arrive as null and are stored as null. The database type is resolved
         * in this order: spring.jpa.database if it has text, otherwise the type derived from the
         * default-schema URL, otherwise it is left unchanged.
         */
        private void updateTenantDefaultSchema(Environment environment) {
            AbstractTenantDatasourceProvider.setDefaultSchema(environment.getProperty("dortera.tenant.default-tenant-schema-name"));
            AbstractTenantDatasourceProvider.setDbUrl(environment.getProperty("dortera.tenant.client.default-schema-db-url"));
            AbstractTenantDatasourceProvider.setDbUser(environment.getProperty("dortera.tenant.client.default-schema-db-user"));
            AbstractTenantDatasourceProvider.setDbPassword(environment.getProperty("dortera.tenant.client.default-schema-db-password"));
            String dbTypeStr = environment.getProperty("spring.jpa.database");
            if (!StringUtils.hasText(dbTypeStr) && StringUtils.hasText(AbstractTenantDatasourceProvider.getDbUrl())) {
                // Used only when spring.jpa.database is blank and a URL is set; a null result
                // leaves dbTypeStr blank, so no type is set.
                Database dbType = AbstractTenantDatasourceProvider.getDatabaseTypeByUrl(AbstractTenantDatasourceProvider.getDbUrl());
                if (dbType != null) {
                    dbTypeStr = dbType.name();
                }
            }

            if (StringUtils.hasText(dbTypeStr)) {
                try {
                    // Upper-casing lets lowercase values match the enum, e.g. mysql becomes MYSQL
                    // and resolves to Database.MYSQL; an unknown name throws
                    // IllegalArgumentException, which is printed and leaves the previous type in
                    // place.
                    AbstractTenantDatasourceProvider.setDatabaseType(Database.valueOf(dbTypeStr.toUpperCase()));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
