/*
 * Claims a worker ID by writing a Redis key, with the alive duration as its expiry, only if the
 * key is absent, so the first writer of a given ID owns it. refreshAlive rewrites the key to reset
 * its expiry, and destroy deletes it. Both use the workerId stored by assignWorkerId, which is 0
 * until that call.
 */
package com.dortera.cloudt.context.id.provider.uidgenerator.worker;

import cn.hutool.core.util.RandomUtil;

import com.dortera.cloudt.context.id.config.IdProperties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.StringUtils;

/**
 * 以Redis方式保存唯一的 WorkerId。<br>
 * - 1.在Redis新增一条带存活时间的记录。成功插入则获得该workId。<br>
 * - 2.分到workId之后，定时保持心跳（重设ID存活时间）。<br>
 */
public class RedisWorkerIdAssigner extends AbstractWorkerIdAssigner {

    private static final Logger log = LogManager.getLogger(RedisWorkerIdAssigner.class);

    /**
     * Redis默认key前缀，如需更改则在配置文件中配置：
     * <pre>
     * dortera.cloudt.id.uid.cache-prefix = [new prefix]
     * </pre>
     */
    private static String CACHE_KEY = "cloudt_uid";
    private static final int RETRY_WARN_THRESHOLD = 100;

    private final IdProperties idProperties;
    private final RedisTemplate redisTemplate;
    private final String dataCenterName;
    private long workerId;

    public RedisWorkerIdAssigner(IdProperties idProperties, RedisTemplate redisTemplate, String dataCenterName) {
        this.idProperties = idProperties;
        this.redisTemplate = redisTemplate;
        this.dataCenterName = dataCenterName;

        if (StringUtils.hasText(idProperties.getUid().getCachePrefix())) {
            // CACHE_KEY is static, so a non-blank cachePrefix replaces the prefix for every
            // instance in the JVM.
            CACHE_KEY = idProperties.getUid().getCachePrefix();
        }
    }

    @Override
    public void refreshAlive() {
        redisTemplate.opsForValue().set(cacheKeyWorkerId(workerId), name(), idProperties.getAlive());
    }

    @Override
    public void destroy() {
        String key = cacheKeyWorkerId(workerId);
        try {
            redisTemplate.delete(key);
        }
        catch (Exception e) {
            log.error("销毁UID的workerId实例异常：", e);
        }
        // Logged whether or not the delete succeeded.
        log.info("UID的workerId实例销毁：{}", key);
    }

    @Override
    public long assignWorkerId() {
        long id = generateWorkerId();
        workerId = id;
        return id;
    }

    private long generateWorkerId() {
        long maxWorkerId = super.maxWorkerId(idProperties);
        String value = name();
        int retryTimes = 0;
        while (true) {
            // Picks a random ID from 0 to maxWorkerId. The loop has no attempt limit and warns
            // from the 100th collision on.
            long candidateWorkerId = RandomUtil.randomLong(maxWorkerId + 1);

            boolean result = redisTemplate.opsForValue()
                    .setIfAbsent(cacheKeyWorkerId(candidateWorkerId), value, idProperties.getAlive());
            if (result) {
                return candidateWorkerId;
            }
            retryTimes += 1;
            // 重试次数达到阈值后，打印警告日志
            if (retryTimes >= RETRY_WARN_THRESHOLD) {
                log.warn("尝试使用WorkerId第{}次", retryTimes);
            }

        }
    }

    private String cacheKeyWorkerId(Long theWorkerId) {
        // With the default prefix and worker 42 this gives cloudt_uid:worker_42.
        return CACHE_KEY + ":worker_" + theWorkerId;
    }

    private String name() {
        // The value stored under the key, for example order-service::10.0.0.5.
        return dataCenterName + "::" + super.getIp();
    }
}
