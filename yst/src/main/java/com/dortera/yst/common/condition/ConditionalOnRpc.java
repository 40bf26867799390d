/*
 * Spring condition annotation that turns a bean or configuration on only when Dubbo or OpenFeign
 * is on the classpath. Each framework is detected by probing one marker class with the context's
 * class loader. The two flags narrow the check so that a named framework must be present.
 */
package com.dortera.yst.common.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.util.ClassUtils;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;

/**
 * 存在远程调用（Dubbo或OpenFeign）时生效
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Conditional(ConditionalOnRpc.OnRpcCondition.class)
public @interface ConditionalOnRpc {

    /**
     * 是否要求Dubbo
     */
    boolean requiredDubbo() default false;

    /**
     * 是否要求OpenFeign
     */
    boolean requiredOpenFeign() default false;

    class OnRpcCondition implements Condition {

        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            Map<String, Object> attrs = metadata.getAnnotationAttributes(ConditionalOnRpc.class.getName());
            boolean dubbo = ClassUtils.isPresent("org.apache.dubbo.config.spring.context.annotation.EnableDubbo", context.getClassLoader());
            boolean openFeign = ClassUtils.isPresent("org.springframework.cloud.openfeign.FeignClient", context.getClassLoader());
            // The annotation defaults ensure both attributes exist, so the unboxing casts always
            // receive a value.
            boolean requiredDubbo = (Boolean) attrs.get("requiredDubbo");
            boolean requiredOpenFeign = (Boolean) attrs.get("requiredOpenFeign");
            // With no flag set, either framework is enough. A set flag demands its framework:
            // requiredDubbo=true with only OpenFeign present yields false, and setting both flags
            // demands both frameworks.
            if (!requiredDubbo && !requiredOpenFeign) {
                return dubbo || openFeign;
            }
            return (!requiredDubbo || dubbo) && (!requiredOpenFeign || openFeign);
        }
    }
}
