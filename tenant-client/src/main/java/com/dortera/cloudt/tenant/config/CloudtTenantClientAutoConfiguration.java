/*
 * Builds the tenant client beans unless dortera.tenant.client.enabled is set to something other
 * than true; a missing property counts as enabled. A TenantProvider is built from the
 * Dubbo-injected TenantRpcProvider and Redis helpers. It then feeds ClientSyncTenantProvider,
 * which also uses Flyway, and that provider feeds TenantSchemaInitializer. A primary
 * TenantClientProvider adapts the static TenantClient API for code that depends on the interface.
 * Nested classes add a servlet interceptor and Dubbo or OpenFeign wiring only when their
 * conditions hold. The class is processed after the Flyway auto-configuration and before
 * CloudtRedisAutoConfiguration.
 */
package com.dortera.cloudt.tenant.config;

import cn.hutool.core.text.CharSequenceUtil;

import com.dortera.cloudt.context.flyway.FlywayBuilder;
import com.dortera.cloudt.context.flyway.FlywayCloudtAutoConfiguration;
import com.dortera.cloudt.context.flyway.support.FlywayHelper;
import com.dortera.cloudt.context.redis.CloudtRedisAutoConfiguration;
import com.dortera.cloudt.context.redis.RedisWrapper;
import com.dortera.cloudt.tenant.TenantClient;
import com.dortera.cloudt.tenant.config.support.TenantContextTransfer;
import com.dortera.cloudt.tenant.config.support.TenantRequestInterceptor;
import com.dortera.cloudt.tenant.config.support.cloudstream.SpringCloudStreamConfig;
import com.dortera.cloudt.tenant.config.support.redis.TenantRedisWrapper;
import com.dortera.cloudt.tenant.initializer.TenantSchemaInitializer;
import com.dortera.cloudt.tenant.provider.ClientSyncTenantProvider;
import com.dortera.cloudt.tenant.provider.TenantIsolate;
import com.dortera.cloudt.tenant.provider.TenantProvider;
import com.dortera.cloudt.tenant.rpc.TenantRpcProvider;
import com.dortera.cloudt.tenant.rpc.consumer.TenantDatabaseRpcProvider;
import com.dortera.cloudt.tenant.rpc.consumer.TenantDatabaseRpcProviderImpl;
import com.dortera.cloudt.tenant.util.TenantRequestUtil;
import com.dortera.yst.common.condition.ConditionalOnRpc;
import com.dortera.yst.common.util.RedisUtils;
import com.dortera.yst.core.isolate.Isolatable;
import com.dortera.yst.core.provider.tenant.TenantClientProvider;
import com.dortera.yst.system.dto.SysTenantDTO;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.dubbo.config.spring.context.annotation.DubboComponentScan;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.core.Ordered;
import org.springframework.core.task.TaskExecutor;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 启动条件 dortera.tenant.client.enabled
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(prefix = "dortera.tenant.client", name = "enabled", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties(TenantClientProperties.class)
@Import({SpringCloudStreamConfig.class, CloudtTenantClientAutoConfiguration.OnDubbo.class, CloudtTenantClientAutoConfiguration.OnOpenFeign.class,
        CloudtTenantClientAutoConfiguration.TenantWebServletConfiguration.class})
@AutoConfigureAfter(FlywayCloudtAutoConfiguration.class)
@AutoConfigureBefore(CloudtRedisAutoConfiguration.class)
public class CloudtTenantClientAutoConfiguration {
    private static final Logger log = LogManager.getLogger(CloudtTenantClientAutoConfiguration.class);
    private final TenantClientProperties clientProperties;

    // Filled in by Dubbo's reference injection, not by the constructor. It is read when the
    // tenantProvider bean is created.
    @DubboReference
    private TenantRpcProvider tenantRpcProvider;

    public CloudtTenantClientAutoConfiguration(TenantClientProperties clientProperties) {
        this.clientProperties = clientProperties;
    }

    @Bean
    public TenantProvider tenantProvider(RedisUtils redisUtils, RedisWrapper redisWrapper) {
        return new TenantProvider(tenantRpcProvider, redisUtils, redisWrapper);
    }

    @Bean
    public ClientSyncTenantProvider clientSyncTenantProvider(TenantProvider tenantProvider, FlywayHelper flywayHelper, FlywayBuilder flywayBuilder) {
        return new ClientSyncTenantProvider(clientProperties, tenantProvider, flywayHelper, flywayBuilder);
    }

    @Bean
    public TenantSchemaInitializer tenantSchemaInitializer(ClientSyncTenantProvider clientSyncTenantProvider, TaskExecutor taskExecutor) {
        return new TenantSchemaInitializer(clientSyncTenantProvider, taskExecutor, clientProperties);
    }

    @Bean
    public TenantRequestInterceptor tenantRequestInterceptor() {
        return new TenantRequestInterceptor(clientProperties);
    }

    // Registered under the RedisWrapper.TENANT name, so consumers can select the tenant-aware
    // wrapper by bean name.
    @Bean(RedisWrapper.TENANT)
    public TenantRedisWrapper tenantRedisWrapper() {
        return new TenantRedisWrapper();
    }

    @Bean
    public TenantContextTransfer tenantContextTransfer() {
        return new TenantContextTransfer();
    }

    // Marked primary so that injection by TenantClientProvider type picks this adapter over any
    // other implementation. Each lookup method delegates to the static TenantClient.
    @Bean
    @Primary
    public TenantClientProvider tenantClientProvider() {
        return new TenantClientProvider() {

            @Override
            public boolean enabledTenant() {
                // Always reports enabled, whereas TenantClient.enabledTenant also requires a
                // TenantProvider bean. With this configuration active, the tenantProvider bean
                // above exists.
                return true;
            }

            @Override
            public SysTenantDTO getCurrentTenant() {
                return TenantClient.getCurrentTenant();
            }

            @Override
            public SysTenantDTO getSessionTenant() {
                return TenantClient.getSessionTenant();
            }

            @Override
            public SysTenantDTO getTenant(Long sysTenantId) {
                return TenantClient.getTenant(sysTenantId);
            }

            @Override
            public List<SysTenantDTO> getAllTenants() {
                return TenantClient.getAllTenants();
            }

            @Override
            public SysTenantDTO obtainTenantFromRequest() {
                return TenantClient.obtainTenantFromRequest();
            }

            @Override
            public boolean isDefaultDomainRequest() {
                // Outside an HTTP request there is no domain to compare, so the method answers
                // false.
                RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
                if (requestAttributes == null) {
                    return false;
                }
                HttpServletRequest request = ((ServletRequestAttributes) requestAttributes).getRequest();
                String domain = TenantRequestUtil.obtainTenantDomain(request);
                // Hutool's equals is null-safe and treats two nulls as equal. If no domain is
                // parsed and tenant-domain is unset, the request counts as default-domain.
                return CharSequenceUtil.equals(domain, clientProperties.getTenantDomain());
            }
        };
    }


    @Bean
    @Primary
    public Isolatable tenantIsolate() {
        return new TenantIsolate();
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
            // 先于其它拦截器(如open-in-view)解析租户
            registry.addInterceptor(tenantRequestInterceptor).addPathPatterns(clientProperties.getPathPattern()).order(Ordered.HIGHEST_PRECEDENCE);
        }
    }

    // Active only when the Dubbo RPC condition holds. It scans the consumer package so Dubbo
    // processes the references declared there; the constructor only logs.
    @ConditionalOnRpc(requiredDubbo = true)
    @DubboComponentScan(basePackages = {"com.dortera.cloudt.tenant.rpc.consumer"})
    static class OnDubbo {
        public OnDubbo() {
            log.info("租户客户端已启用dubbo远程调用");
        }
    }

    // Active only when the OpenFeign RPC condition holds. It then supplies the
    // TenantDatabaseRpcProvider implementation.
    @ConditionalOnRpc(requiredOpenFeign = true)
    static class OnOpenFeign {

        public OnOpenFeign() {
            log.info("租户客户端已启用OpenFeign远程调用");
        }

        @Bean
        public TenantDatabaseRpcProvider tenantDatabaseRpcProvider() {
            return new TenantDatabaseRpcProviderImpl();
        }
    }

}
