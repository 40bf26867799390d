package com.dortera.cloudt;

import com.dortera.cloudt.stubs.nacos.NacosStandIn;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 测试中先于各Spring上下文启动Nacos替身，Dubbo服务注册于此
 */
public class NacosStandInInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    @Override
    public void initialize(ConfigurableApplicationContext context) {
        NacosStandIn.start(8848);
    }
}
