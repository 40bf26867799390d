package com.dortera.cloudt.authorization.api.provider.provider.task;

import com.dortera.cloudt.authorization.api.provider.service.OAuth2AuthenticationService;

import java.time.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

/**
 * 定时清理过期令牌
 */
public class AutoClearExpiredTokenTask implements SchedulingConfigurer {
    /**
     * Runs deleteAllExpiredToken every interval, measured from the end of the previous run.
     */
    private static final Logger log = LogManager.getLogger(AutoClearExpiredTokenTask.class);

    private final OAuth2AuthenticationService authenticationService;
    private final Duration interval;

    public AutoClearExpiredTokenTask(OAuth2AuthenticationService authenticationService, Duration interval) {
        this.authenticationService = authenticationService;
        this.interval = interval;
    }

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        // interval must be non-null. Fixed delay means runs never overlap.
        taskRegistrar.addFixedDelayTask(this::clear, interval.toMillis());
    }

    private void clear() {
        try {
            authenticationService.deleteAllExpiredToken();
        } catch (Exception e) {
            log.error("清理过期令牌失败：", e);
        }
    }
}
