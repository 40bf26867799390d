package com.dortera.cloudt.tenant.config.support.transaction;

import com.dortera.cloudt.context.transaction.TransactionWrapper;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * @description 租户事务关联配置类
 **/
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(prefix = "dortera.tenant.client", name = "enabled", havingValue = "true", matchIfMissing = true)
public class TenantTransactionAutoConfiguration {

    @Bean
    public TenantTransactionAspect tenantTransactionAspect(@Qualifier("tenantTransactionWrapper") TransactionWrapper transactionWrapper) {
        return new TenantTransactionAspect(transactionWrapper);
    }

    @Bean(value = "tenantTransactionWrapper")
    @Primary
    public TransactionWrapper tenantTransactionWrapper(PlatformTransactionManager transactionManager) {
        return new TenantTransactionWrapper(transactionManager);
    }
}
