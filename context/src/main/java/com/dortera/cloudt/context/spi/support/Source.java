package com.dortera.cloudt.context.spi.support;

/**
 * 来源类型
 *
 */
enum Source {
    /**
     * 源码里面
     */
    CLASSES,
    /**
     * 依赖的jar中
     */
    LIB
}
