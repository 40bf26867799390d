package com.dortera.cloudt.tenant.initializer;

import com.dortera.cloudt.tenant.config.TenantClientProperties;
import com.dortera.cloudt.tenant.provider.ClientSyncTenantProvider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.task.TaskExecutor;

/**
 * 启动后同步租户的数据库schema
 */
public class TenantSchemaInitializer implements ApplicationRunner {

    private static final Logger log = LogManager.getLogger(TenantSchemaInitializer.class);

    private final ClientSyncTenantProvider clientSyncTenantProvider;
    private final TaskExecutor taskExecutor;
    private final TenantClientProperties clientProperties;

    public TenantSchemaInitializer(ClientSyncTenantProvider clientSyncTenantProvider, TaskExecutor taskExecutor,
                                   TenantClientProperties clientProperties) {
        this.clientSyncTenantProvider = clientSyncTenantProvider;
        this.taskExecutor = taskExecutor;
        this.clientProperties = clientProperties;
    }

    /**
     * Runs the sync on the executor so retry sleeps do not hold up startup. A failed sync is only
     * logged and never stops the application.
     */
    @Override
    public void run(ApplicationArguments args) {
        taskExecutor.execute(() -> {
            // The count is only logged here; sync applies it.
            log.info("同步租户数据库schema，失败时重试{}次...", clientProperties.getSyncDbRetryTimes());
            boolean success = clientSyncTenantProvider.sync();
            log.info("同步租户数据库schema{}", success ? "完成" : "失败");
        });
    }
}
