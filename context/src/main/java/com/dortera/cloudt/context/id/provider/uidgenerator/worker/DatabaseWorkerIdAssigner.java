/*
 * Claims a worker ID by inserting a row into sys_id_generator, keeps the claim by refreshing the
 * row's modify_time, and deletes the row on shutdown. assignWorkerId must run first: it stores the
 * claimed ID in workerId, which refreshAlive and destroy use to find the row. Before that call the
 * field is 0. Each refresh also purges every row, from any instance, whose modify_time is older
 * than the alive duration.
 */
package com.dortera.cloudt.context.id.provider.uidgenerator.worker;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.RandomUtil;

import com.dortera.cloudt.context.id.config.GenType;
import com.dortera.cloudt.context.id.config.IdProperties;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 以数据库方式保存唯一的 WorkerId。<br>
 * - 1.在sys_id_generator表新增一条记录。成功插入则获得随机选取的workId。<br>
 * - 2.分到workId之后，定时保持心跳（刷新ID的更新时间）。<br>
 * - 3.下线后，删除ID的记录。
 */
public class DatabaseWorkerIdAssigner extends AbstractWorkerIdAssigner {
	private static final Logger log = LogManager.getLogger(DatabaseWorkerIdAssigner.class);
	private static final String SQL_INSERT = "insert into sys_id_generator(id, gen_type, data_center_name, data_center_id, worker_id, instance_ip, create_time, modify_time) value (?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String SQL_QUERY_WORKER_ID = "select worker_id from sys_id_generator ";
	private static final String SQL_REFRESH = "update sys_id_generator set modify_time = ? where data_center_id = ? and worker_id = ?";
	private static final String SQL_DELETE_EXPIRE = "delete from sys_id_generator where modify_time < ?";
	private static final String SQL_DESTROY = "delete from sys_id_generator where data_center_id = ? and worker_id = ?";
	private static final int RETRY_WARN_THRESHOLD = 100;
	/**
	 * 在表结构中，data_center_id 只用于记录数据，没有 dataCenterId 的概念，固定写个-1
	 */
	private static final int DATA_CENTER_ID = -1;

	private final IdProperties idProperties;
	private final JdbcTemplate jdbcTemplate;
	private final String dataCenterName;
	private long workerId;

	public DatabaseWorkerIdAssigner(IdProperties idProperties, JdbcTemplate jdbcTemplate, String dataCenterName) {
		this.idProperties = idProperties;
		this.jdbcTemplate = jdbcTemplate;
		this.dataCenterName = dataCenterName;
	}

	/**
	 * 刷新当前记录的更新时间，并清理超过存活时间的记录
	 */
	@Override
	public void refreshAlive() {
		// 刷新数据保持存活（更新时间，并且清除無效数据）
		LocalDateTime now = LocalDateTime.now();
		try {
			jdbcTemplate.update(SQL_REFRESH, now, DATA_CENTER_ID, workerId);
			// 清除過期的ID
			jdbcTemplate.update(SQL_DELETE_EXPIRE, now.minusMinutes(idProperties.getAlive().toMinutes()));
		}
		catch (DataAccessException e) {
			// Errors are logged and not rethrown, so a failed heartbeat never reaches the caller.
			log.error("刷新UID workerIdAssigner异常：", e);
		}
	}

	@Override
	public void destroy() {
		try {
			// Any exception is ignored, so shutdown goes on even if the row cannot be deleted.
			jdbcTemplate.update(SQL_DESTROY, DATA_CENTER_ID, workerId);
		}
		catch (Exception e) {
			// 不处理结果
		}
	}

	@Override
	public long assignWorkerId() {
		long id = generateWorkerId();
		workerId = id;
		return id;
	}

	/**
	 * 随机选取一个未被占用的 workerId 并写入数据库，写入失败则重新选取。
	 */
	private long generateWorkerId() {
		long maxWorkerId = super.maxWorkerId(idProperties);
		// Taken IDs are read once and the list is not reread inside the loop, so later conflicts
		// show up only as insert failures.
		List<Long> existsWorkerIds = jdbcTemplate.queryForList(SQL_QUERY_WORKER_ID, Long.class);
		int retryTimes = 0;
		String ip = super.getIp();
		while (true) {
			// Picks a random candidate from 0 to maxWorkerId inclusive. Candidates already in the
			// list are skipped without counting as retries.
			long candidateWorkerId = RandomUtil.randomLong(maxWorkerId + 1);
			if(existsWorkerIds.contains(candidateWorkerId)) {
				continue;
			}

			LocalDateTime now = LocalDateTime.now();
			try {
				jdbcTemplate.update(SQL_INSERT,
						IdUtil.fastSimpleUUID(), GenType.UID_GENERATOR.name(), dataCenterName, DATA_CENTER_ID, candidateWorkerId, ip, now, now);
				return candidateWorkerId;
			}
			catch (DuplicateKeyException e) {
				retryTimes += 1;
				// 重试次数达到阈值后，打印警告日志
				if (retryTimes >= RETRY_WARN_THRESHOLD) {
					log.warn("尝试使用WorkerId第{}次", retryTimes);
				}
			}
		}
	}
}
