/*
 * Marks database transaction wrappers as callback wrappers, with a tenant constant and an
 * overridable transaction name.
 */
package com.dortera.cloudt.context.transaction;

import com.dortera.yst.common.base.BaseCallbackWrapper;

/**
 * 数据库事务操作封装
 *
 */
public interface TransactionWrapper<T, R> extends BaseCallbackWrapper<T, R> {

  String TENANT = "tenantTransactionWrapper";

  default String transactionName() {
    return "cloudt_default";
  }

}
