package com.dortera.cloudt.context.id.provider.uidgenerator.worker;

import com.dortera.cloudt.context.id.config.IdProperties;

import org.springframework.util.Assert;

/**
 * 手动指定workerId：dortera.cloudt.id.snowflake.worker-id
 */
public class ManualWorkerIdAssigner extends AbstractWorkerIdAssigner {

    private final IdProperties idProperties;

    public ManualWorkerIdAssigner(IdProperties idProperties) {
        this.idProperties = idProperties;
    }

    @Override
    public long assignWorkerId() {
        // Reads dortera.cloudt.id.snowflake.worker-id. A null or out-of-range value fails at
        // startup with IllegalArgumentException.
        Long workerId = idProperties.getSnowflake().getWorkerId();
        long max = super.maxWorkerId(idProperties);
        Assert.notNull(workerId, "workerId未设置");
        Assert.isTrue(workerId >= 0L && workerId <= max, "workerId取值范围为0~" + max);
        return workerId;
    }

    @Override
    public void refreshAlive() {
        // ignore
    }

    @Override
    public void destroy() {
        // ignore
    }
}
