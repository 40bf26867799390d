/*
 * Spring configuration that is active when dortera.tenant.enabled is "true" or absent. It binds
 * TenantProperties, scans the rpc package for Dubbo services, and limits JPA entity scanning to
 * model.entity and repository scanning to service.repo. Any other value of the property turns all
 * of this off together.
 */
package com.dortera.cloudt.tenant.config;

import org.apache.dubbo.config.spring.context.annotation.DubboComponentScan;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * 租户配置类.
 *
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(prefix = "dortera.tenant", name = "enabled", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties(TenantProperties.class)
@DubboComponentScan(basePackages = "com.dortera.cloudt.tenant.rpc")
@EntityScan("com.dortera.cloudt.tenant.model.entity")
@EnableJpaRepositories("com.dortera.cloudt.tenant.service.repo")
public class TenantConfig {

  private final TenantProperties tenantProperties;

  public TenantConfig(TenantProperties tenantProperties) {
    this.tenantProperties = tenantProperties;
  }

}
