package com.dortera.cloudt.context.id.provider.uidgenerator.buffer;

/**
 * put uid 失败后，触发的动作
 */
@FunctionalInterface
public interface RejectedPutBufferHandler {

    /**
     * 拒绝放入：适用缓存环。
     * @param ringBuffer 环形缓冲区
     * @param uid uid
     */
    void rejectPutBuffer(RingBuffer ringBuffer, long uid);
}
