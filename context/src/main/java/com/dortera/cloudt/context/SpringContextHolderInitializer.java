package com.dortera.cloudt.context;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 启动时将容器交给{@link SpringContextHolder}
 */
public class SpringContextHolderInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        SpringContextHolder.setApplicationContext(applicationContext);
    }
}
