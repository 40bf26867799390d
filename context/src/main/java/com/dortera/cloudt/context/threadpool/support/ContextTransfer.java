package com.dortera.cloudt.context.threadpool.support;

/**
 * 上下文传递器
 *
 */
public interface ContextTransfer<T> {

  /**
   * 获取上下文
   *
   * @return 上下文
   */
  T getContext();

  /**
   * 配置上下文
   *
   * @param context 上下文
   */
  void setContext(T context);

  /**
   * 清除上下文
   */
  void clearContext();

}
