package com.dortera.cloudt.context.id.provider.uidgenerator.buffer;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 缓存UID的环形缓冲区：tail为最后放入的位置，cursor为最后取出的位置；
 * 剩余可取的UID少于阈值时，按秒向后借用时间异步填充。
 */
public class RingBuffer {

    private static final Logger log = LogManager.getLogger(RingBuffer.class);

    private static final int CAN_PUT = 0;
    private static final int CAN_TAKE = 1;

    private final long indexMask;
    private final long[] slots;
    private final AtomicIntegerArray flags;
    private final AtomicLong tail = new AtomicLong(-1);
    private final AtomicLong cursor = new AtomicLong(-1);
    private final AtomicLong lastSecond = new AtomicLong(System.currentTimeMillis() / 1000);
    private final AtomicBoolean padding = new AtomicBoolean(false);
    private final int paddingThreshold;
    private final BufferedUidProvider uidProvider;
    private final Executor paddingExecutor;
    private final RejectedPutBufferHandler rejectedPutHandler = (ringBuffer, uid) -> log.debug("RingBuffer已满，丢弃uid：{}", uid);
    private final RejectedTakeBufferHandler rejectedTakeHandler = ringBuffer -> {
        log.warn("RingBuffer中无可用的uid，同步填充");
        ringBuffer.fill();
    };

    /**
     * @param bufferSize    大小，2的幂
     * @param paddingFactor 剩余百分比低于该值时填充
     */
    public RingBuffer(int bufferSize, int paddingFactor, BufferedUidProvider uidProvider, Executor paddingExecutor) {
        // The mask is only valid for a power-of-two size. With size 8, the mask is 7 and index =
        // sequence & 7.
        this.indexMask = bufferSize - 1L;
        this.slots = new long[bufferSize];
        this.flags = new AtomicIntegerArray(bufferSize);
        // E.g. size 65536 and factor 50 give a threshold of 32768.
        this.paddingThreshold = bufferSize * paddingFactor / 100;
        this.uidProvider = uidProvider;
        this.paddingExecutor = paddingExecutor;
        // The buffer is filled here so the first take finds ids ready.
        this.fill();
    }

    /**
     * A slot still flagged CAN_TAKE means the buffer is full, and the uid is dropped.
     */
    public synchronized boolean put(long uid) {
        int index = (int) ((tail.get() + 1) & indexMask);
        if (flags.get(index) != CAN_PUT) {
            rejectedPutHandler.rejectPutBuffer(this, uid);
            return false;
        }
        slots[index] = uid;
        flags.set(index, CAN_TAKE);
        tail.incrementAndGet();
        return true;
    }

    public long take() {
        long next;
        do {
            long current = cursor.get();
            // When the buffer is empty, the handler fills it on the caller's thread before the CAS
            // is retried.
            if (current == tail.get()) {
                rejectedTakeHandler.rejectTakeBuffer(this);
            }
            next = current + 1;
        } while (!cursor.compareAndSet(next - 1, next));
        // tail - next is the number of ids still available after this one.
        if (tail.get() - next < paddingThreshold) {
            asyncPadding();
        }
        int index = (int) (next & indexMask);
        long uid = slots[index];
        // The flag is freed only after the slot is read, so put cannot overwrite it first.
        flags.set(index, CAN_PUT);
        return uid;
    }

    private void asyncPadding() {
        // At most one padding task is queued at a time.
        if (padding.compareAndSet(false, true)) {
            paddingExecutor.execute(() -> {
                try {
                    fill();
                } finally {
                    padding.set(false);
                }
            });
        }
    }

    /**
     * 逐秒取UID放入，直到放满
     */
    private synchronized void fill() {
        while (true) {
            // Each pass borrows the next second, so ids can run ahead of the clock. The rest of
            // the second that hits a full slot is dropped.
            for (Long uid : uidProvider.provide(lastSecond.incrementAndGet())) {
                if (!put(uid)) {
                    return;
                }
            }
        }
    }
}
