/*
 * Knife4j/springfox documentation setup, loaded only when knife4j.enable is "true". It builds a
 * Docket for the tenant controller package through the inherited BaseSwaggerConfig helpers and
 * lets the documentation pages bypass Spring Security. It also prunes handler mappings before
 * springfox reads them. The Docket also needs dortera.tenant.enabled to be "true" or absent, the
 * same condition as TenantConfig.
 */
package com.dortera.cloudt.tenant.config;

import com.dortera.yst.core.common.BaseSwaggerConfig;
import com.github.xiaoymin.knife4j.spring.extension.OpenApiExtensionResolver;

import java.lang.reflect.Field;
import java.util.List;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.configuration.WebSecurityCustomizer;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.servlet.mvc.method.RequestMappingInfoHandlerMapping;

import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.spring.web.plugins.WebMvcRequestHandlerProvider;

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
        // Passes the display title and the controller package to the inherited createDocket, which
        // builds the Docket.
        return createDocket("租户接口API", "com.dortera.cloudt.tenant.controller");
    }

    /**
     * 文档页面及api-docs无需登录，文档中调用接口仍需token.
     * @return WebSecurityCustomizer
     */
    @Bean
    public WebSecurityCustomizer docWebSecurityCustomizer() {
        // web.ignoring() skips the security filter chain entirely for these paths. The business
        // endpoints the UI calls are not listed, so they still require authentication.
        return web -> web.ignoring().antMatchers("/doc.html", "/webjars/**", "/swagger-resources/**", "/v3/api-docs/**");
    }

    /**
     * springfox只读取AntPathMatcher的接口映射，跳过使用PathPatternParser的映射（如actuator端点）.
     * @return BeanPostProcessor
     */
    @Bean
    public static BeanPostProcessor springfoxHandlerMappingsPostProcessor() {
        // The factory method is static, so the post-processor can be created early without first
        // instantiating this configuration class.
        return new BeanPostProcessor() {
            @Override
            @SuppressWarnings("unchecked")
            public Object postProcessAfterInitialization(Object bean, String beanName) {
                if (bean instanceof WebMvcRequestHandlerProvider) {
                    // handlerMappings is private, so it is read by reflection and the list is
                    // edited in place. A mapping with a non-null pattern parser is dropped before
                    // the provider builds the documentation.
                    Field field = ReflectionUtils.findField(WebMvcRequestHandlerProvider.class, "handlerMappings");
                    ReflectionUtils.makeAccessible(field);
                    ((List<RequestMappingInfoHandlerMapping>) ReflectionUtils.getField(field, bean))
                            .removeIf(mapping -> mapping.getPatternParser() != null);
                }
                // Every bean is returned as the same instance, including the edited provider, so
                // the container keeps using it.
                return bean;
            }
        };
    }

}
