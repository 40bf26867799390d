/*
 * Runs a callable inside its own transaction and returns the callable's result, passing on
 * anything it throws.
 */
package com.dortera.cloudt.tenant.transaction;

import java.util.concurrent.Callable;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class TransactionExecutor {

    /**
     * REQUIRES_NEW suspends any outer transaction while this one runs. rollbackFor Exception makes
     * checked exceptions roll back as well. Both take effect only when the method is called
     * through a Spring proxy.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRES_NEW)
    public Object execute(Callable<Object> runnable) throws Exception {
        return runnable.call();
    }

}
