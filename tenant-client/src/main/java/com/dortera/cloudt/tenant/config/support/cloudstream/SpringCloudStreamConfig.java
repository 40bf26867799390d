/*
 * Registers a bean post-processor that attaches tenant interceptors to Spring Cloud Stream
 * channels as they are created. Inbound messages then set the tenant context, and outbound
 * messages carry the tenant id header.
 */
package com.dortera.cloudt.tenant.config.support.cloudstream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.cloud.stream.messaging.DirectWithAttributesChannel;
import org.springframework.context.annotation.Bean;

public class SpringCloudStreamConfig {

    private static final Logger log = LogManager.getLogger(SpringCloudStreamConfig.class);

    @Bean
    public BeanPostProcessor springCloudStreamChannelInterceptorTenant() {
        return new BeanPostProcessor() {
            @Override
            public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
                // Beans pass through unchanged here; interceptors are added in the
                // after-initialization step.
                return BeanPostProcessor.super.postProcessBeforeInitialization(bean, beanName);
            }

            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {

                if(bean instanceof DirectWithAttributesChannel channel){
                    // Only DirectWithAttributesChannel beans are touched, and their type attribute
                    // tells input from output. Index 0 puts the tenant interceptor ahead of
                    // interceptors already on the channel, so those run after the tenant is
                    // handled.
                    String type = (String)channel.getAttribute("type");

                    // 按通道类型在首位加入租户拦截器
                    if("input".equals(type)){
                        channel.addInterceptor(0,new TenantMessagingInputInterceptor());
                    } else if ("output".equals(type)) {
                        channel.addInterceptor(0,new TenantMessagingOutputInterceptor());
                    }else{
                        // Channels with any other type, or none, get no interceptor and only an
                        // error log.
                        log.error("未知MessageChannel类型：{}，{}",beanName,type);
                    }
                }
                return BeanPostProcessor.super.postProcessAfterInitialization(bean, beanName);
            }
        };
    }
}
