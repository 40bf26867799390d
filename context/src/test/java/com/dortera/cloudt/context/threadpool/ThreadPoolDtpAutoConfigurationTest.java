package com.dortera.cloudt.context.threadpool;

import static org.assertj.core.api.Assertions.assertThat;

import com.dtp.core.DtpRegistry;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

/**
 * 线程池仅在应用启用dtp时注册到DtpRegistry
 */
class ThreadPoolDtpAutoConfigurationTest {

    final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(ThreadPoolDtpAutoConfiguration.class));

    @Test
    void poolsRegisterWithDynamicTpOnlyWhenItRuns() {
        // This run has no DtpRegistry bean, so the pool is built but must not be registered.
        runner.run(ctx -> {
            assertThat(ThreadPoolHolder.createThreadPool("pool-without-dtp", "no-dtp-", 1, 2)).isNotNull();
            assertThat(DtpRegistry.listAllDtpNames()).doesNotContain("pool-without-dtp");
            // 核心线程数超过CPU核数且未指定最大线程数
            int cores = Runtime.getRuntime().availableProcessors() + 1;
            // Expects the maximum raised to the core size instead of staying at the processor
            // count.
            assertThat(ThreadPoolHolder.createThreadPool("pool-many-cores", "many-", cores, null).getMaximumPoolSize()).isEqualTo(cores);
        });
        // Differs from the first run only by a DtpRegistry bean, and this time expects
        // registration.
        runner.withBean(DtpRegistry.class).run(ctx -> {
            ThreadPoolHolder.createThreadPool("pool-with-dtp", "dtp-", 1, 2);
            assertThat(DtpRegistry.listAllDtpNames()).contains("pool-with-dtp");
            // 更新已注册的线程池：核心线程数超过原最大线程数，最大线程数小于原核心线程数
            assertThat(ThreadPoolHolder.createThreadPool("pool-with-dtp", "dtp-", 3, 4).getCorePoolSize()).isEqualTo(3);
            // Shrinking 3/4 back to 1/2 checks that core drops before the maximum does.
            assertThat(ThreadPoolHolder.createThreadPool("pool-with-dtp", "dtp-", 1, 2).getMaximumPoolSize()).isEqualTo(2);
        });
    }
}
