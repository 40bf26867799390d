/*
 * Around advice on @StreamListener methods under com.dortera packages. It finds the payload
 * parameter, reads the tenant ID from the CloudtStreamMessage envelope, and unwraps the envelope
 * when the parameter's declared type does not expect it. It then runs the method through
 * isolatable.apply with that tenant ID. Parameter layout is worked out once per method by
 * StreamListenerParameter and kept in a concurrent map keyed by the long signature string.
 */
package com.dortera.cloudt.tenant.config.cloudstream;

import cn.hutool.core.util.ArrayUtil;

import com.dortera.yst.core.isolate.Isolatable;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.handler.annotation.Payload;

/**
 * spring cloud stream {@link org.springframework.cloud.stream.annotation.StreamListener} annotated method intercept
 * #1 unpack the payload for message, when @StreamListener annotated method is invoked ;
 * #2 run the method within the tenant of current message;
 *
 */
@Aspect
public class StreamListenerAspect {

    private static final Logger log = LogManager.getLogger(StreamListenerAspect.class);

    private final Isolatable isolatable;

    /**
     * Keyed by toLongString() of the signature, so overloads get separate entries. Each entry
     * holds the join point of the first call it was built from.
     */
    private final Map<String, StreamListenerParameter> PAYLOAD_PARAM_CACHE = new ConcurrentHashMap<>();

    public StreamListenerAspect(Isolatable isolatable) {
        this.isolatable = isolatable;
    }

    @Pointcut("@annotation(org.springframework.cloud.stream.annotation.StreamListener)")
    private void pointcutAnnotation() {
    }

    @Pointcut("execution(* com.dortera..*.*(..))")
    private void pointcutPackage() {
    }

    @Around("pointcutAnnotation() && pointcutPackage()")
    public Object executeAround(ProceedingJoinPoint joinPoint) throws Throwable {
        Object[] args = joinPoint.getArgs();
        // With no arguments there is no envelope to read, so the method runs directly, outside
        // isolatable.
        if (ArrayUtil.isEmpty(args)) {
            return joinPoint.proceed();
        }

        String methodSignature = joinPoint.getSignature().toLongString();

        // computeIfAbsent runs the reflection analysis only on the first call for a signature.
        StreamListenerParameter parameter = PAYLOAD_PARAM_CACHE.computeIfAbsent(methodSignature, k -> new StreamListenerParameter(joinPoint));

        String sysTenantId = null;
        Object[] newArgs = null;
        // Example: for a parameter of type Message<String>, the inner payload is rebuilt into a
        // new Message with the same headers. Message<CloudtStreamMessage> and CloudtStreamMessage
        // parameters are left unchanged. For any other type, the argument is cast to
        // CloudtStreamMessage and replaced by its inner payload.
        if (parameter.isMessage) {
            if (!parameter.isCloudtMessageGenericType) {
                // 不是 Message<CloudtStreamMessage> 参数的方法
                Message<CloudtStreamMessage> message = (Message<CloudtStreamMessage>) args[parameter.payloadIndex];
                sysTenantId = message.getPayload().getSysTenantId();
                args[parameter.payloadIndex] = MessageBuilder.withPayload(message.getPayload().getPayload())
                    .copyHeaders(message.getHeaders())
                    .build();
                newArgs = args;
            } else {
                sysTenantId = ((Message<CloudtStreamMessage>) args[parameter.payloadIndex]).getPayload().getSysTenantId();
            }
        } else if (parameter.isCloudtMessage) {
            CloudtStreamMessage message = (CloudtStreamMessage) args[parameter.payloadIndex];
            sysTenantId = message.getSysTenantId();
        } else {
            // A parameter of any other declared type still receives an envelope at runtime. If the
            // argument is not a CloudtStreamMessage, the cast throws ClassCastException.
            CloudtStreamMessage message = (CloudtStreamMessage) args[parameter.payloadIndex];
            sysTenantId = message.getSysTenantId();
            args[parameter.payloadIndex] = message.getPayload();
            newArgs = args;
        }

        // The lambda needs an effectively final copy. A null value means the original arguments
        // are used.
        final Object[] finalNewArgs = newArgs;

        return isolatable.apply(() -> {
            try {
                return finalNewArgs == null ? joinPoint.proceed() : joinPoint.proceed(finalNewArgs);
            } catch (Throwable e) {
                // proceed() throws Throwable, which the supplier cannot declare, so any failure,
                // including a RuntimeException, reaches the caller wrapped in a RuntimeException.
                throw new RuntimeException(e);
            }
        }, sysTenantId);
    }

    // 拦截方法信息解析类
    static class StreamListenerParameter {

        private final ProceedingJoinPoint joinPoint;
        private int payloadIndex;
        private boolean isMessage;
        private boolean isCloudtMessage;
        private boolean isCloudtMessageGenericType;

        /**
         * Analysis runs in the constructor, so the flags and the index are fixed once the object
         * exists.
         */
        public StreamListenerParameter(ProceedingJoinPoint joinPoint) {
            this.joinPoint = joinPoint;
            analyze();
        }

        private void analyze() {
            this.payloadIndex = obtainPayloadIndex(joinPoint);
            MethodSignature signature = (MethodSignature) joinPoint.getSignature();
            // The index is always within range here, because executeAround only builds this object
            // when the call has at least one argument.
            Class paramType = signature.getParameterTypes()[payloadIndex];

            if (paramType == Message.class) {
                this.isMessage = true;
                // This is true only when the first type argument is exactly CloudtStreamMessage.
                // For a raw Message, obtainGenericParameterType returns null, so the flag is
                // false.
                this.isCloudtMessageGenericType = CloudtStreamMessage.class.equals(obtainGenericParameterType(signature, payloadIndex));

            } else if (paramType == CloudtStreamMessage.class) {
                this.isCloudtMessage = true;
                this.isCloudtMessageGenericType = CloudtStreamMessage.class.equals(obtainGenericParameterType(signature, payloadIndex));
            }
        }

        // 获取 @Payload 注解标记的参数顺序，如果没有标记，则默认返回 0
        private int obtainPayloadIndex(ProceedingJoinPoint joinPoint) {
            Annotation[][] annotations = ((MethodSignature) joinPoint.getSignature()).getMethod().getParameterAnnotations();
            if (ArrayUtil.isEmpty(annotations)) {
                return 0;
            }

            // Example: for (String key, @Payload Order o), the outer loop reaches index 1 and
            // returns it. The first @Payload wins, and with none the index falls back to 0.
            int index = 0;
            for (Annotation[] annotation : annotations) {
                for (Annotation anno : annotation) {
                    if (anno instanceof Payload) {
                        return index;
                    }
                }
                index++;
            }
            return 0;
        }

        private Class obtainGenericParameterType(MethodSignature signature, int paramIndex) {
            Method method = signature.getMethod();
            Type parameterType = method.getGenericParameterTypes()[paramIndex];
            if (parameterType instanceof ParameterizedType) {
                Type[] actualTypes = ((ParameterizedType) parameterType).getActualTypeArguments();
                // Only the first type argument is returned. It is cast to Class, so a wildcard or
                // type-variable argument makes this throw ClassCastException.
                return ArrayUtil.isEmpty(actualTypes) ? null : ((Class) actualTypes[0]);
            }
            return null;
        }

        public ProceedingJoinPoint getJoinPoint() {
            return joinPoint;
        }

        public int getPayloadIndex() {
            return payloadIndex;
        }

        public boolean isMessage() {
            return isMessage;
        }

        public boolean isCloudtMessage() {
            return isCloudtMessage;
        }

        public boolean isCloudtMessageGenericType() {
            return isCloudtMessageGenericType;
        }
    }

}
