package com.dortera.cloudt.tenant.config;

import com.dortera.yst.core.common.BaseSwaggerConfig;
import com.github.xiaoymin.knife4j.spring.extension.OpenApiExtensionResolver;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import springfox.documentation.spring.web.plugins.Docket;

/**
 * tenant swagger配置.
 *
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(prefix = "knife4j", name = "enable", havingValue = "true")
public class TenantSwaggerConfig extends BaseSwaggerConfig {

  public TenantSwaggerConfig(OpenApiExtensionResolver openApiExtensionResolver,
                             ServerProperties serverProperties) {
    super(openApiExtensionResolver, serverProperties);
  }

    /**
     * 租户接口Api Docket.
     * @return Docket
     */
    @Bean
    @ConditionalOnProperty(prefix = "dortera.tenant", name = "enabled", havingValue = "true", matchIfMissing = true)
    public Docket createTenantServiceApi() {
        return createDocket("租户接口API", "com.dortera.cloudt.tenant.controller");
    }

}
