/*
 * Takes the data center id and worker id straight from the snowflake configuration and validates
 * them on the first assign(). Nothing is stored externally, so the heartbeat and destroy have
 * nothing to renew or release.
 */
package com.dortera.cloudt.context.id.provider.snowflake.assigner;

import com.dortera.cloudt.context.id.config.IdProperties;
import com.dortera.cloudt.context.id.provider.snowflake.WorkerInfo;
import com.dortera.cloudt.context.id.provider.snowflake.config.SnowflakeProperties;
import com.dortera.cloudt.context.id.provider.snowflake.micro.Snowflake;

import org.springframework.util.Assert;

/**
 * {@link ManualSnowflakeWorkerAssigner}：手动指定DataCenterId和WorkerId
 *
 */
public class ManualSnowflakeWorkerAssigner extends AbstractSnowflakeWorkerAssigner {

    private final IdProperties idProperties;

    public ManualSnowflakeWorkerAssigner(final IdProperties idProperties) {

        this.idProperties = idProperties;
    }

    @Override
    protected WorkerInfo distribute() {

        SnowflakeProperties snowflake = this.idProperties.getSnowflake();
        Long dataCenterId = snowflake.getDataCenterId();
        Long workerId = snowflake.getWorkerId();

        // Both ids must be set, greater than zero and strictly below the Snowflake maximum. A
        // failed check throws IllegalArgumentException, and assign() then lets the next call
        // retry.
        Assert.notNull(dataCenterId, "dataCenterId未设置");
        Assert.isTrue(dataCenterId > 0L && dataCenterId < Snowflake.getMaxDataCenterId(), "dataCenterId取值范围为1~" + Snowflake.getMaxDataCenterId());
        Assert.notNull(workerId, "workerId未设置");
        Assert.isTrue(workerId > 0L && workerId < Snowflake.getMaxWorkerId(), "workerId取值范围为1~" + Snowflake.getMaxWorkerId());

        return new WorkerInfo(dataCenterId, workerId);
    }

    /**
     * Manual ids never expire, so there is nothing to renew.
     */
    @Override
    public void refreshAlive() {
        // ignore
    }

    @Override
    public void destroy() {
        // ignore
    }
}
