/*
 * Turns on Spring caching and scheduling, binds the ConfigProperties, WechatProperties and
 * TenantProperties classes, and imports two optional nested configurations. The tenant
 * configuration adds a tenant-aware AuthenticationCheckService only when TenantClient is on the
 * classpath. The Elasticsearch configuration applies @EnableElasticsearch to the authorization
 * base package only when ElasticsearchConfiguration is present.
 */
package com.dortera.cloudt.authorization.api.provider.config;

import com.dortera.boot.autoconfigure.elasticsearch.annotation.EnableElasticsearch;
import com.dortera.boot.autoconfigure.elasticsearch.config.ElasticsearchConfiguration;
import com.dortera.cloudt.authorization.api.provider.config.system.ConfigProperties;
import com.dortera.cloudt.authorization.api.provider.config.system.TenantProperties;
import com.dortera.cloudt.authorization.api.provider.config.system.WechatProperties;
import com.dortera.cloudt.authorization.api.provider.security.AuthenticationCheckService;
import com.dortera.cloudt.authorization.api.provider.security.impl.TenantAuthenticationCheckServiceImpl;
import com.dortera.cloudt.tenant.TenantClient;
import com.dortera.yst.core.provider.tenant.TenantClientProvider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableCaching
@EnableScheduling
@Import({
        SystemConfig.TenantConfig.class,
        SystemConfig.ElasticsearchConfig.class
})
@EnableConfigurationProperties({
        ConfigProperties.class,
        WechatProperties.class,
        TenantProperties.class
})
public class SystemConfig {

    private static final Logger log = LogManager.getLogger(SystemConfig.class);

    // Without the tenant library on the classpath this class is skipped, so the default check
    // service from AuthorizationAutoConfiguration is the only one; when present, it also needs a
    // TenantClientProvider bean.
    @ConditionalOnClass({ TenantClient.class })
    static class TenantConfig {
        @Bean
        public AuthenticationCheckService tenantAuthenticationCheckService(TenantProperties tenantProperties, TenantClientProvider tenantClientProvider) {
            return new TenantAuthenticationCheckServiceImpl<>(tenantProperties, tenantClientProvider);
        }
    }


    @EnableElasticsearch(basePackages = "com.dortera.cloudt.authorization")
    @ConditionalOnClass(ElasticsearchConfiguration.class)
    static class ElasticsearchConfig {

    }

}
