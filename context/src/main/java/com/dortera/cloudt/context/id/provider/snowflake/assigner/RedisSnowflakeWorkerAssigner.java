/*
 * Claims snowflake ids through Redis keys that expire after the configured alive time. The name
 * key maps the data center name to its id, a dataCenter_N key marks id N as owned by a name, and a
 * worker_D_W key records which host holds worker W in data center D. A successful setIfAbsent on
 * these keys is the claim. refreshAlive rewrites all three keys with a fresh expiry, so an
 * instance that stops renewing loses its slots once alive elapses.
 */
package com.dortera.cloudt.context.id.provider.snowflake.assigner;

import com.dortera.cloudt.context.id.config.IdProperties;
import com.dortera.cloudt.context.id.provider.snowflake.WorkerInfo;
import com.dortera.cloudt.context.id.provider.snowflake.config.SnowflakeProperties;
import com.dortera.cloudt.context.id.provider.snowflake.micro.Snowflake;
import com.dortera.yst.common.exception.BusinessException;

import java.time.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.util.StringUtils;

public class RedisSnowflakeWorkerAssigner extends AbstractSnowflakeWorkerAssigner {

    private static final Logger log = LogManager.getLogger(RedisSnowflakeWorkerAssigner.class);

    /**
     * Static, so a cache prefix set in any instance's distribute() changes the keys of every
     * instance in the JVM.
     */
    private static String CACHE_KEY = "cloudt_snowflake";

    private final String dataCenterName;

    private final IdProperties idProperties;

    private final RedisTemplate redisTemplate;

    /**
     * Set by distribute(). cacheKeyWorkerId embeds dataCenterId, so the data center must be
     * resolved before any worker key is built.
     */
    private Long dataCenterId;

    private Long workerId;

    public RedisSnowflakeWorkerAssigner(String dataCenterName, IdProperties idProperties, RedisTemplate redisTemplate) {

        this.dataCenterName = dataCenterName;
        this.idProperties = idProperties;
        this.redisTemplate = redisTemplate;
    }

    @Override
    protected WorkerInfo distribute() {

        SnowflakeProperties snowflakeProperties = this.idProperties.getSnowflake();
        if (StringUtils.hasText(snowflakeProperties.getCachePrefix())) {

            CACHE_KEY = snowflakeProperties.getCachePrefix();
        }

        // 生成dataCenterId
        this.generateDataCenterId();

        // 生成workerId
        this.generateWorkerId();

        return new WorkerInfo(this.dataCenterId, this.workerId);
    }

    @Override
    public void refreshAlive() {

        ValueOperations opsValue = redisTemplate.opsForValue();

        // 续期dataCenterId
        Duration alive = idProperties.getAlive();
        // A plain set rather than setIfAbsent: renewal overwrites the values and restarts each
        // key's expiry.
        opsValue.set(this.cacheKeyDataCenterID(), this.dataCenterId.toString(), alive);

        // 续期标识
        opsValue.set(this.cacheKeyDataCenterID(this.dataCenterId), this.dataCenterName, alive);

        // 续期workerId
        opsValue.set(this.cacheKeyWorkerId(this.workerId), this.getIp(), alive);
    }

    @Override
    public void destroy() {

        try {
            // Only the worker key is removed; the data center keys expire unless other instances
            // with the same name keep renewing them.
            this.redisTemplate.delete(this.cacheKeyWorkerId(this.workerId));
        } catch (Exception e) {

            log.error("销毁IdGenerator异常：", e);
        }

        log.info("ID生成器实例销毁：{}【{}-{}】", this.dataCenterName, this.dataCenterId, this.workerId);
    }

    /**
     * 生成datacenterId
     */
    private void generateDataCenterId() {

        // 检查dataCenterId是否存在
        this.dataCenterId = this.existsDataCenterId();
        if (this.dataCenterId != null) {
            return;
        }

        long max = Snowflake.getMaxDataCenterId();

        long candidateDataCenterId = 0L;

        ValueOperations opsValue = redisTemplate.opsForValue();

        // Tries ids 0 to max-1. The first dataCenter_N key this instance creates becomes the
        // candidate, and checkDataCenterId then confirms it against the name mapping.
        for (; candidateDataCenterId < max; candidateDataCenterId++) {

            Boolean result = opsValue.setIfAbsent(this.cacheKeyDataCenterID(candidateDataCenterId), this.dataCenterName, idProperties.getAlive());
            if (Boolean.TRUE.equals(result)) {

                // 确保datacenterId真正独占
                this.checkDataCenterId(candidateDataCenterId);
                break;
            }
        }

        // After a break the candidate is below max, so this holds only when no dataCenter_N key
        // could be claimed.
        if (candidateDataCenterId >= max) {

            throw new BusinessException("dataCenterId超过限制" + max);
        }
    }

    private void checkDataCenterId(Long candidateDataCenterId) {

        // Second step of the claim: when two instances race, the name key decides which id the
        // name uses. The losing instance adopts the winner's id and deletes its own dataCenter_N
        // key, which frees that id.
        Boolean result = this.redisTemplate.opsForValue().setIfAbsent(this.cacheKeyDataCenterID(), candidateDataCenterId.toString(), this.idProperties.getAlive());

        if (Boolean.TRUE.equals(result)) {

            this.dataCenterId = candidateDataCenterId;
        } else {

            this.dataCenterId = this.existsDataCenterId();

            this.redisTemplate.delete(this.cacheKeyDataCenterID(candidateDataCenterId));
        }
    }

    private Long existsDataCenterId() {

        Object val = this.redisTemplate.opsForValue().get(this.cacheKeyDataCenterID());
        // Depending on the template's serializer, the stored value may come back as a Long; any
        // other value is parsed from its string form. Null means the name has no mapping.
        if (val == null || val instanceof Long) {

            return (Long) val;
        }

        return Long.parseLong(val.toString());
    }

    /**
     * 生成workerId
     */
    private void generateWorkerId() {

        long max = Snowflake.getMaxWorkerId();

        ValueOperations opsValue = redisTemplate.opsForValue();

        String ip = super.getIp();

        // Worker keys are scoped by data center, so worker ids restart at 0 in each one. For
        // example, with prefix cloudt_snowflake and data center 3, worker 0's key is
        // cloudt_snowflake:worker_3_0.
        for (long candidateWorkerId = 0L; candidateWorkerId < max; candidateWorkerId++) {

            // 尝试插入
            Boolean result = opsValue.setIfAbsent(this.cacheKeyWorkerId(candidateWorkerId), ip, idProperties.getAlive());

            if (Boolean.TRUE.equals(result)) {

                this.workerId = candidateWorkerId;
                return;
            }
        }

        throw new BusinessException("workerId超过限制" + max);
    }

    private String cacheKeyDataCenterID() {

        return CACHE_KEY + ":" + this.dataCenterName;
    }

    private String cacheKeyDataCenterID(Long theDataCenterId) {

        return CACHE_KEY + ":dataCenter_" + theDataCenterId;
    }

    private String cacheKeyWorkerId(Long theWorkerId) {

        return CACHE_KEY + ":worker_" + this.dataCenterId + "_" + theWorkerId;
    }
}
