/*
 * Runs work for a tenant in its own Spring transaction, named per tenant, using the injected
 * PlatformTransactionManager. supportApply compares that name with the current transaction's name.
 * beforeApply opens a REQUIRES_NEW transaction under that name and returns its status, and
 * afterCompletion commits that status or rolls it back.
 */
package com.dortera.cloudt.tenant.config.support.transaction;

import cn.hutool.core.text.CharSequenceUtil;

import com.dortera.cloudt.context.transaction.TransactionWrapper;
import com.dortera.cloudt.tenant.config.support.AbstractTenantIsolateDelegate;
import com.dortera.yst.common.constant.TenantType;
import com.dortera.yst.system.dto.SysTenantDTO;

import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * @description 租户独立事务实现
 **/
public class TenantTransactionWrapper extends AbstractTenantIsolateDelegate<Object, Object, TransactionStatus> implements TransactionWrapper<Object, Object> {

    private static final Logger log = LogManager.getLogger(TenantTransactionWrapper.class);
    /**
     * Base of every transaction name; generateTransactionName appends the tenant suffix.
     */
    private final static String TRANSACTION_NAME_PREFIX = "cloudt_tenant";

    private final PlatformTransactionManager transactionManager;

    public TenantTransactionWrapper(PlatformTransactionManager platformTransactionManager) {
        this.transactionManager = platformTransactionManager;
    }

    public String transactionName() {
        return TRANSACTION_NAME_PREFIX;
    }

    @Override
    protected boolean supportApply(SysTenantDTO tenant) {
        // 已启动事务
        String currentTransactionName = TransactionSynchronizationManager.getCurrentTransactionName();
        String newTransactionName = generateTransactionName(tenant);
        // False when the current transaction already carries this tenant's name, e.g. a nested
        // call for tenant 42 inside cloudt_tenant[42]. Outside any transaction the current name is
        // null and the result is true.
        return !CharSequenceUtil.equals(newTransactionName, currentTransactionName);
    }

    @Override
    protected TransactionStatus beforeApply(Callable<Object> runnable, SysTenantDTO tenant) {
        String newTransactionName = generateTransactionName(tenant);
        //定义事务
        return buildTenantTransactionDefinition(newTransactionName);
    }

    @Override
    protected void afterCompletion(Object result, TransactionStatus transactionStatus, boolean useDefault, Exception exp) {
        // Commits only when no exception was reported; otherwise it rolls back and logs the
        // exception without rethrowing it.
        if (exp == null) {
            transactionManager.commit(transactionStatus);
            return;
        }
        transactionManager.rollback(transactionStatus);
        log.error("执行业务异常：", exp);
    }

    /**
     * REQUIRES_NEW suspends any surrounding transaction, and getTransaction starts the new one at
     * once, so the returned status is already active.
     */
    private TransactionStatus buildTenantTransactionDefinition(String newTransactionName) {
        //定义事务
        DefaultTransactionDefinition definition = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        definition.setName(newTransactionName);
        // 返回事务
        return transactionManager.getTransaction(definition);
    }

    private String generateTransactionName(SysTenantDTO tenant) {
        // Tenant 42 gives cloudt_tenant[42]; a null tenant or an OPERATION-type tenant gives
        // cloudt_tenant[default], so those two share one name.
        return TRANSACTION_NAME_PREFIX + (tenant == null || tenant.getType() == TenantType.OPERATION ? "[default]" : "[" + tenant.getId() + "]");
    }
}
