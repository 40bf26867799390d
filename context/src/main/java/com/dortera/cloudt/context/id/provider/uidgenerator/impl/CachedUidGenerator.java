package com.dortera.cloudt.context.id.provider.uidgenerator.impl;

import cn.hutool.core.thread.ThreadUtil;

import com.dortera.cloudt.context.id.provider.uidgenerator.UidGenerator;
import com.dortera.cloudt.context.id.provider.uidgenerator.buffer.RingBuffer;
import com.dortera.cloudt.context.id.provider.uidgenerator.exception.UidGenerateException;
import com.dortera.cloudt.context.id.provider.uidgenerator.worker.WorkerIdAssigner;
import com.dortera.cloudt.context.util.DatetimeUtil;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.LongStream;

import lombok.Setter;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * 百度uid-generator的缓存实现：UID = 符号位(0) + 距epoch的秒数 + workerId + 序号，预先生成放入{@link RingBuffer}
 */
public class CachedUidGenerator implements UidGenerator, InitializingBean, DisposableBean {

    @Setter
    private int timeBits, workerBits, seqBits, boostPower, paddingFactor;
    @Setter
    private String epochStr;
    @Setter
    private WorkerIdAssigner workerIdAssigner;

    private long epochSeconds;
    private long workerId;
    private RingBuffer ringBuffer;
    private ExecutorService paddingExecutor;

    @Override
    public void afterPropertiesSet() {
        // The epoch is midnight in the JVM's default zone, so the same epochStr gives different
        // ids on hosts in other zones.
        epochSeconds = LocalDate.parse(epochStr, DatetimeUtil.FORMATTER_DATE).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        // The workerId must be set before the buffer, because the RingBuffer constructor fills at
        // once through provide.
        workerId = workerIdAssigner.assignWorkerId();
        // The daemon thread does not keep the JVM alive.
        paddingExecutor = Executors.newSingleThreadExecutor(ThreadUtil.newNamedThreadFactory("cloudt-uid-padding-", true));
        ringBuffer = new RingBuffer((1 << seqBits) << boostPower, paddingFactor, this::provide, paddingExecutor);
    }

    @Override
    public long getUID() {
        return ringBuffer.take();
    }

    @Override
    public String parseUID(long uid) {
        // With the defaults, the low 13 bits are the sequence, the next 20 are the worker and the
        // rest are seconds since epoch.
        long sequence = uid & ~(-1L << seqBits);
        long worker = (uid >>> seqBits) & ~(-1L << workerBits);
        long seconds = epochSeconds + (uid >>> (workerBits + seqBits));
        String time = LocalDateTime.ofInstant(Instant.ofEpochSecond(seconds), ZoneId.systemDefault()).format(DatetimeUtil.FORMATTER_DATETIME);
        return String.format("{\"UID\":\"%d\",\"timestamp\":\"%s\",\"workerId\":\"%d\",\"sequence\":\"%d\"}", uid, time, worker, sequence);
    }

    @Override
    public void destroy() {
        // Interrupts any fill in progress on the padding thread.
        paddingExecutor.shutdownNow();
    }

    /**
     * 某一秒的全部UID
     */
    private List<Long> provide(long currentSecond) {
        long delta = currentSecond - epochSeconds;
        // The largest delta that fits is 2^timeBits - 1. The exception reaches whichever thread is
        // filling.
        if (delta > ~(-1L << timeBits)) {
            throw new UidGenerateException("uid时间位已用尽，请调整epochStr或timeBits");
        }
        // E.g. delta 5 and worker 3 give first = 5 << 33 | 3 << 13, and the last id is first |
        // 8191, which is 8192 ids for the second.
        long first = (delta << (workerBits + seqBits)) | (workerId << seqBits);
        return LongStream.rangeClosed(first, first | ~(-1L << seqBits)).boxed().toList();
    }
}
