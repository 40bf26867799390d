/*
 * Auto-configuration for the system domain. It aims JPA entity and repository scanning at the
 * system package, picks up beans from the service package and Dubbo providers from the provider
 * package. It supplies a QueryDSL query factory and a password encoder only when the application
 * defines none of its own.
 */
package com.dortera.yst.system.config;

import com.querydsl.jpa.impl.JPAQueryFactory;

import javax.persistence.EntityManager;

import org.apache.dubbo.config.spring.context.annotation.DubboComponentScan;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * 系统域：用户、角色、UDC、发号器规则的服务，及用户查询的Dubbo服务
 */
@AutoConfiguration
@EntityScan("com.dortera.yst.system")
@EnableJpaRepositories("com.dortera.yst.system")
@ComponentScan("com.dortera.yst.system.service")
@DubboComponentScan("com.dortera.yst.system.provider")
public class SystemAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public JPAQueryFactory jpaQueryFactory(EntityManager entityManager) {
        // The injected EntityManager is Spring's shared proxy, so queries built here join whatever
        // transaction is current on the calling thread.
        return new JPAQueryFactory(entityManager);
    }

    @Bean
    @ConditionalOnMissingBean
    public PasswordEncoder passwordEncoder() {
        // The delegating encoder prefixes each hash with its algorithm id in braces, and matching
        // a stored hash that has no such prefix fails.
        return PasswordEncoderFactories.createDelegatingPasswordEncoder();
    }
}
