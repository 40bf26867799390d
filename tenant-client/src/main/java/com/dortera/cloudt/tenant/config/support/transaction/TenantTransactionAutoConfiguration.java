/*
 * Registers the tenant transaction wrapper, the aspect that uses it, and a
 * TenantDataIsolateProvider that runs suppliers through it. All of them are registered only when
 * dortera.tenant.client.enabled is true or unset.
 */
package com.dortera.cloudt.tenant.config.support.transaction;

import com.dortera.cloudt.context.transaction.TransactionWrapper;
import com.dortera.yst.core.provider.tenant.TenantDataIsolateProvider;
import com.dortera.yst.system.dto.SysTenantDTO;

import java.util.function.Supplier;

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

    /**
     * Takes the wrapper by its tenant qualifier, which is the bean defined below.
     */
    @Bean
    public TenantTransactionAspect tenantTransactionAspect(@Qualifier(TransactionWrapper.TENANT) TransactionWrapper transactionWrapper) {
        return new TenantTransactionAspect(transactionWrapper);
    }

    /**
     * Primary makes this wrapper the one injected wherever a TransactionWrapper is requested
     * without a qualifier.
     */
    @Bean(value = TransactionWrapper.TENANT)
    @Primary
    public TransactionWrapper tenantTransactionWrapper(PlatformTransactionManager transactionManager) {
        return new TenantTransactionWrapper(transactionManager);
    }

    /**
     * 在租户的独立事务中执行, 数据写入租户的schema
     */
    @Bean
    public TenantDataIsolateProvider tenantDataIsolateProvider(@Qualifier(TransactionWrapper.TENANT) TransactionWrapper<Object, Object> transactionWrapper) {
        // byTenantDirectly runs the supplier through the wrapper's apply with the given tenant and
        // casts the result to the caller's type.
        return new TenantDataIsolateProvider() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T byTenantDirectly(Supplier<T> supplier, SysTenantDTO tenant) {
                try {
                    return (T) transactionWrapper.apply(supplier::get, tenant);
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }
}
