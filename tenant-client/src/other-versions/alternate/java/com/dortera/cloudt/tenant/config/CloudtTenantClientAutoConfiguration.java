/*
 * Wires the tenant client when dortera.tenant.client.enabled is true or absent, after the Flyway
 * auto-configuration. Data flows from the Dubbo-referenced TenantRpcProvider into a
 * TenantProvider. That provider feeds ClientSyncTenantProvider for schema migration, which
 * TenantSchemaInitializer runs with a TaskExecutor, and it also feeds the request interceptor. The
 * imported servlet configuration registers that interceptor on the configured path pattern. The
 * nested listener copies the default-schema connection properties into the static holder in
 * AbstractTenantDatasourceProvider.
 */
package com.dortera.cloudt.tenant.config;

import com.dortera.cloudt.context.flyway.FlywayBuilder;
import com.dortera.cloudt.context.flyway.FlywayCloudtAutoConfiguration;
import com.dortera.cloudt.context.flyway.support.FlywayHelper;
import com.dortera.cloudt.tenant.config.datasource.AbstractTenantDatasourceProvider;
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
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 客户端租户数据库版本管理
 */
@Configuration
@ConditionalOnProperty(prefix = "dortera.tenant.client", name = "enabled", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties(TenantClientProperties.class)
@AutoConfigureAfter(FlywayCloudtAutoConfiguration.class)
@Import(value = {CloudtTenantClientAutoConfiguration.TenantWebServletConfiguration.class})
public class CloudtTenantClientAutoConfiguration {

    private final TenantClientProperties clientProperties;

    // Filled by Dubbo with a remote proxy and handed to TenantProvider, its only consumer here.
    @DubboReference
    private TenantRpcProvider tenantRpcProvider;

    public CloudtTenantClientAutoConfiguration(TenantClientProperties clientProperties) {
        this.clientProperties = clientProperties;
    }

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
        // Calling tenantProvider() inside a @Configuration class goes through Spring's bean-method
        // proxy, so it returns the same singleton TenantProvider bean rather than a second
        // instance.
        return new TenantRequestInterceptor(tenantProvider(), clientProperties);
    }

    // Pulled in by @Import, but its condition still applies: it is active only in servlet-based
    // web applications, so other application types get no interceptor registration.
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
            // The interceptor runs only for request paths matching the pattern from
            // TenantClientProperties.
            registry.addInterceptor(tenantRequestInterceptor)
                    .addPathPatterns(clientProperties.getPathPattern());
        }
    }

    // Reacts to the context-initialized event to seed the default schema name and its connection
    // settings from the Environment, before bean definitions are loaded.
    static class TenantEnvironmentPreparedListener implements SmartApplicationListener {

        @Override
        public boolean supportsEventType(Class<? extends ApplicationEvent> eventType) {
            // isAssignableFrom is true for ApplicationContextInitializedEvent and also for any
            // supertype such as ApplicationEvent, so broader events can arrive here; the
            // instanceof check below filters them.
            return eventType.isAssignableFrom(ApplicationContextInitializedEvent.class);
        }

        @Override
        public void onApplicationEvent(@NonNull ApplicationEvent event) {
            if (event instanceof ApplicationContextInitializedEvent) {
                updateTenantDefaultSchema(((ApplicationContextInitializedEvent) event).getApplicationContext().getEnvironment());
            }
        }

        /**
         * A missing property yields null and is ignored by the write-once setters, and if these
         * settings were already set, the first values are kept.
         */
        private void updateTenantDefaultSchema(Environment environment) {
            AbstractTenantDatasourceProvider.setDefaultSchema(environment.getProperty("dortera.tenant.default-tenant-schema-name"));
            AbstractTenantDatasourceProvider.setDbUrl(environment.getProperty("dortera.tenant.client.default-schema-db-url"));
            AbstractTenantDatasourceProvider.setDbUser(environment.getProperty("dortera.tenant.client.default-schema-db-user"));
            AbstractTenantDatasourceProvider.setDbPassword(environment.getProperty("dortera.tenant.client.default-schema-db-password"));
        }
    }

}
