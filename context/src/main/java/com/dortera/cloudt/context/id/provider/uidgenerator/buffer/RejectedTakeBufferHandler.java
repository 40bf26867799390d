package com.dortera.cloudt.context.id.provider.uidgenerator.buffer;

/**
 * 无法从 RingBuffer 获取 uid 时触发的操作。
 */
@FunctionalInterface
public interface RejectedTakeBufferHandler {
    /**
     * 拒绝从给定的 RingBuffer 中获取 UID；此方法可用于监控，或应用特殊策略。
     *
     * @param ringBuffer 环形缓冲区
     */
    void rejectTakeBuffer(RingBuffer ringBuffer);
}
