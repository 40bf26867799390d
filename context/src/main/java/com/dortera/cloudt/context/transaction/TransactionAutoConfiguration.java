/*
 * Sets up declarative transactions by method name for every method matched by the configured
 * pointcut, active only when dortera.transaction.enable is true. Method-name prefixes, taken from
 * the properties and merged with the built-in defaults, map either to a read-write REQUIRED
 * attribute or to a read-only SUPPORTS attribute. Any other method name falls back to read-only.
 * The resulting interceptor is wrapped in an advisor whose AspectJ execution pointcut comes from
 * TransactionProperties.
 */
package com.dortera.cloudt.context.transaction;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.aspectj.lang.annotation.Aspect;
import org.springframework.aop.Advisor;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.interceptor.NameMatchTransactionAttributeSource;
import org.springframework.transaction.interceptor.RollbackRuleAttribute;
import org.springframework.transaction.interceptor.RuleBasedTransactionAttribute;
import org.springframework.transaction.interceptor.TransactionAttribute;
import org.springframework.transaction.interceptor.TransactionInterceptor;

/**
 * 事务环绕通知加载
 * <p>
 * 分离事务
 *
 */
@Aspect
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(prefix = "dortera.transaction", name = "enable", havingValue = "true")
@EnableConfigurationProperties(TransactionProperties.class)
@EnableTransactionManagement
public class TransactionAutoConfiguration {
    private final Set<String> defaultRequiredPrefix = Set.of("add", "insert", "create", "submit", "update",
            "modify", "edit", "save", "delete", "remove", "batch", "set", "exec", "import");
    private final Set<String> defaultReadonlyPrefix = Set.of("get", "find", "query", "list", "page", "select",
            "count", "is", "exists", "all", "export");
    private final PlatformTransactionManager transactionManager;
    private final TransactionProperties transactionProperties;

    public TransactionAutoConfiguration(final PlatformTransactionManager transactionManager,
                                        final TransactionProperties transactionProperties) {
        this.transactionManager = transactionManager;
        this.transactionProperties = transactionProperties;
    }

    @Bean("txAdvice")
    public TransactionInterceptor transactionInterceptor() {
        final NameMatchTransactionAttributeSource source = new NameMatchTransactionAttributeSource();
        source.setNameMap(this.obtainTransactionAttribute());
        final TransactionInterceptor transactionInterceptor = new TransactionInterceptor();
        transactionInterceptor.setTransactionManager(this.transactionManager);
        transactionInterceptor.setTransactionAttributeSource(source);
        return transactionInterceptor;
    }

    @Bean("transactionAdviceAdvisor")
    public Advisor transactionAdviceAdvisor() {
        final AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        // The property holds only the inside of the expression; for example, "*
        // *..service.*.*(..)" becomes execution(* *..service.*.*(..)).
        pointcut.setExpression("execution(" + this.transactionProperties.getPointcut() + ")");
        // With proxyBeanMethods = false this is a plain method call, so the advisor gets its own
        // new interceptor rather than the txAdvice bean instance.
        return new DefaultPointcutAdvisor(pointcut, this.transactionInterceptor());
    }

    private Map<String, TransactionAttribute> obtainTransactionAttribute() {
        final RuleBasedTransactionAttribute readonly = new RuleBasedTransactionAttribute();
        readonly.setReadOnly(true);
        readonly.setPropagationBehavior(Propagation.SUPPORTS.value());
        final RuleBasedTransactionAttribute required = new RuleBasedTransactionAttribute();
        required.setReadOnly(false);
        required.setPropagationBehavior(Propagation.REQUIRED.value());
        // Duration.toSeconds truncates, so a timeout of 1500 ms becomes 1 second.
        required.setTimeout((int) this.transactionProperties.getTimeout().toSeconds());
        // Rolls back on checked exceptions as well, not only on RuntimeException and Error as
        // Spring does by default.
        required.getRollbackRules().add(new RollbackRuleAttribute(Exception.class));
        final Set<String> setRequired = this.transactionProperties.getRequiredMethodPrefix();
        setRequired.addAll(this.defaultRequiredPrefix);
        // A bare "*" is dropped so it cannot add a "**" pattern next to the read-only catch-all
        // below.
        setRequired.remove("*");
        final Set<String> setReadonly = this.transactionProperties.getReadonlyMethodPrefix();
        setReadonly.addAll(this.defaultReadonlyPrefix);
        setReadonly.remove("*");
        final Map<String, TransactionAttribute> attributeMap = new HashMap<>(64);
        // Each prefix becomes a wildcard pattern such as "save*";
        // NameMatchTransactionAttributeSource picks the longest matching pattern, so saveAll gets
        // "save*" rather than "*".
        for (final String p : setRequired) {
            attributeMap.put(p.trim() + "*", required);
        }
        // Read-only entries are put second, so a prefix listed in both sets ends up read-only.
        for (final String p : setReadonly) {
            attributeMap.put(p.trim() + "*", readonly);
        }
        // Fallback for names with no listed prefix, such as process(), which then runs read-only
        // and joins a transaction only if one already exists.
        attributeMap.put("*", readonly);
        return attributeMap;
    }
}
