package com.dortera.cloudt.context.id.provider.uidgenerator.buffer;

import java.util.List;

/**
 * 提供一定数量的连续唯一ID，通常用于缓存UID
 */
@FunctionalInterface
public interface BufferedUidProvider {

    /**
     * 根据给定的秒数提供一批UID。
     *
     * @param currentSecond 当前的，相对于时钟的秒数。
     */
    List<Long> provide(long currentSecond);
}
