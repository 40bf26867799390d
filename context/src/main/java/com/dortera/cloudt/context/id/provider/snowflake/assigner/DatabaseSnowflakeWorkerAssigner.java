/*
 * Claims snowflake ids through a shared sys_id_generator table. distribute() first finds or claims
 * a data center id for the configured name, recorded as a placeholder row whose worker_id is -1.
 * It then claims the lowest free worker id under that data center by inserting a row, where a
 * DuplicateKeyException means the slot is taken. Afterwards refreshAlive stamps both rows with the
 * current time and purges stale rows, and destroy removes this instance's worker row.
 */
package com.dortera.cloudt.context.id.provider.snowflake.assigner;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.IdUtil;

import com.dortera.cloudt.context.id.config.GenType;
import com.dortera.cloudt.context.id.config.IdProperties;
import com.dortera.cloudt.context.id.provider.snowflake.WorkerInfo;
import com.dortera.cloudt.context.id.provider.snowflake.micro.Snowflake;
import com.dortera.yst.common.exception.BusinessException;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * {@link DatabaseSnowflakeWorkerAssigner}：通过数据库自动分配dataCenterId和workId
 * <p>
 * 1、首先根据分组名称生成dataCenterId
 * 2、基于dataCenterId，分配workerId
 * 3、定时上报存活状态
 */
public class DatabaseSnowflakeWorkerAssigner extends AbstractSnowflakeWorkerAssigner {

    private static final Logger log = LogManager.getLogger(DatabaseSnowflakeWorkerAssigner.class);

    private static final String SQL_INSERT = "insert into sys_id_generator(id, gen_type, data_center_name, data_center_id, worker_id, instance_ip, create_time, modify_time) value (?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String SQL_QUERY_DATA_CENTER_ID = "select data_center_id from sys_id_generator where data_center_name = ? order by create_time asc";

    private static final String SQL_REFRESH = "update sys_id_generator set modify_time = ? where data_center_id = ? and worker_id = ?";

    private static final String SQL_DELETE_EXPIRE = "delete from sys_id_generator where modify_time < ?";

    private static final String SQL_DESTROY = "delete from sys_id_generator where data_center_id = ? and worker_id = ? and instance_ip = ?";

    private final String dataCenterName;

    private final IdProperties idProperties;

    private final JdbcTemplate jdbcTemplate;

    /**
     * Recorded so that destroy deletes only the row inserted from this host.
     */
    private String ip;

    /**
     * Set by distribute(); refreshAlive and destroy use these values, so both depend on assign()
     * having run first.
     */
    private Long dataCenterId;

    private Long workerId;

    public DatabaseSnowflakeWorkerAssigner(String dataCenterName, IdProperties idProperties, JdbcTemplate jdbcTemplate) {

        this.dataCenterName = dataCenterName;
        this.idProperties = idProperties;
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    protected WorkerInfo distribute() {

        this.ip = super.getIp();

        // 生成dataCenterId
        this.generateDataCenterId();

        // 生成workerId
        this.generateWorkerId();

        return new WorkerInfo(dataCenterId, workerId);
    }

    @Override
    public void refreshAlive() {

        LocalDateTime now = LocalDateTime.now();
        // Renews this worker's row and the data center's -1 placeholder row in one batch. The
        // purge then covers every data center: with alive at 20 minutes and now at 12:00, any row
        // last modified before 11:40 is deleted, which frees its slot for reuse.
        try {

            // 应用存活状态
            jdbcTemplate.batchUpdate(SQL_REFRESH, Arrays.asList(new Object[]{now, dataCenterId, workerId}, new Object[]{now, dataCenterId, -1}));

            // 清理过期ID，全局
            jdbcTemplate.update(SQL_DELETE_EXPIRE, now.minusMinutes(idProperties.getAlive().toMinutes()));
        } catch (DataAccessException e) {
            // Only data-access errors are caught; they are logged and the heartbeat carries on.
            log.error("刷新IdGenerator WorkerId异常：", e);
        }
    }

    @Override
    public void destroy() {

        try {

            // Any failure is swallowed so shutdown proceeds; a row left behind is later removed by
            // the purge in other instances' refreshAlive.
            jdbcTemplate.update(SQL_DESTROY, dataCenterId, workerId, ip);
        } catch (Exception ignored) {
        }
    }

    /**
     * 生成数据中心ID
     */
    private void generateDataCenterId() {

        // 根据数据中心名称判断是否存在DataCenterId
        this.dataCenterId = this.existsDataCenterId();
        if (this.dataCenterId != null) {
            return;
        }

        String ip = super.getIp();

        long max = Snowflake.getMaxDataCenterId();

        // Candidates run from 0 to max-1, and each attempt inserts a -1 placeholder row that
        // stakes that data center id for this name.
        for (long candidateDataCenterId = 0L; candidateDataCenterId < max; candidateDataCenterId++) {

            LocalDateTime now = LocalDateTime.now();
            try {
                // 尝试插入
                jdbcTemplate.update(SQL_INSERT, IdUtil.fastSimpleUUID(), GenType.SNOWFLAKE.name(), dataCenterName, candidateDataCenterId, -1, ip, now, now);

                this.dataCenterId = candidateDataCenterId;
                return;
            } catch (DuplicateKeyException e) {

                // A duplicate means the id is taken; re-query in case another instance has just
                // registered this same name, and otherwise move on to the next candidate.
                this.dataCenterId = this.existsDataCenterId();
                if (this.dataCenterId != null) {
                    return;
                }
            }
        }

        // Reached only when every candidate collided and no row for the name appeared.
        throw new BusinessException("dataCenterId超过限制" + max);
    }

    /**
     * 生成workerId，workerId为-1表示只占用dataCenterId
     */
    private void generateWorkerId() {

        long max = Snowflake.getMaxWorkerId();

        // Worker ids are tried from 0 upward within the chosen data center, and the first insert
        // without a duplicate key claims the id. Any other data-access error propagates out of
        // distribute(), and assign() then allows a retry.
        for (long candidateWorkerId = 0L; candidateWorkerId < max; candidateWorkerId++) {

            LocalDateTime now = LocalDateTime.now();
            try {

                // 尝试插入
                jdbcTemplate.update(SQL_INSERT, IdUtil.fastSimpleUUID(), GenType.SNOWFLAKE.name(), dataCenterName, dataCenterId, candidateWorkerId, ip, now, now);

                this.workerId = candidateWorkerId;
                return;
            } catch (DuplicateKeyException e) {
                // ignore
            }
        }

        throw new BusinessException("workerId超过限制" + max);
    }

    /**
     * 获取已存在的dataCenterId
     *
     * @return
     */
    private Long existsDataCenterId() {

        // Rows come back oldest first, so the first registrant's data center id is returned; the
        // result is null when the name has no rows.
        List<Long> dataCenterIdList = jdbcTemplate.queryForList(SQL_QUERY_DATA_CENTER_ID, Long.class, dataCenterName);
        if (CollUtil.isNotEmpty(dataCenterIdList)) {

            return dataCenterIdList.get(0);
        }

        return null;
    }
}
