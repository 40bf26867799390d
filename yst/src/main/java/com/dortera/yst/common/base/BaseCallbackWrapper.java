package com.dortera.yst.common.base;

import java.util.concurrent.Callable;

/**
 * 回调封装：在包装的上下文中执行调用
 *
 * @param <T> 调用的参数
 * @param <R> 调用的结果
 */
public interface BaseCallbackWrapper<T, R> {

    /**
     * 执行调用
     *
     * @param callable 调用
     * @param param    参数
     * @return 结果
     * @throws Exception 调用异常
     */
    R apply(Callable<R> callable, T param) throws Exception;

    /**
     * 无参数执行调用
     */
    default R apply(Callable<R> callable) throws Exception {
        return apply(callable, null);
    }
}
