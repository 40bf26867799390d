package com.dortera.yst.core.isolate;

import com.dortera.yst.common.base.BaseCallbackWrapper;

/**
 * 数据隔离：在主体（租户、用户、租户ID等）的数据环境中执行调用
 */
public interface Isolatable extends BaseCallbackWrapper<Object, Object> {
}
