/*
 * Marks Redis operation wrappers as callback wrappers and adds a tenant constant.
 */
package com.dortera.cloudt.context.redis;

import com.dortera.yst.common.base.BaseCallbackWrapper;

/**
 * Redis操作封装
 *
 */
public interface RedisWrapper<T, R> extends BaseCallbackWrapper<T, R> {

  String TENANT = "tenantRedisWrapper";

}
