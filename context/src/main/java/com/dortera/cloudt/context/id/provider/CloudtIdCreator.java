package com.dortera.cloudt.context.id.provider;

import com.dortera.cloudt.context.id.IdCreatable;

/**
 * ClouDT生成器
 *
 */
public interface CloudtIdCreator extends IdCreatable<Long> {

    /**
     * 刷新WorkerAssigner
     */
    void refreshWorkerAssigner();

    /**
     * 销毁
     */
    void destroy();
}
