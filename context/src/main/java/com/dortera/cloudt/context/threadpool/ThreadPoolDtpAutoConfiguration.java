package com.dortera.cloudt.context.threadpool;

import com.dtp.core.DtpRegistry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;

/**
 * 应用启用动态线程池dtp（存在DtpRegistry）时，{@link ThreadPoolHolder}创建的线程池注册到dtp
 */
@AutoConfiguration(afterName = "com.dtp.starter.common.autoconfigure.BaseBeanAutoConfiguration")
@ConditionalOnBean(DtpRegistry.class)
public class ThreadPoolDtpAutoConfiguration {

    private static final Logger log = LogManager.getLogger(ThreadPoolDtpAutoConfiguration.class);

    /**
     * This constructor runs only when a DtpRegistry bean exists. Pools created before it runs were
     * built with dtp disabled and are not registered.
     */
    public ThreadPoolDtpAutoConfiguration() {
        log.info("启用动态线程池dtp");
        ThreadPoolHolder.setDtpEnabled(true);
    }
}
