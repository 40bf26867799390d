/*
 * Wraps each outgoing payload in a CloudtStreamMessage that carries a random message ID and, when
 * available, the current user's tenant ID. On receive, it drops any message whose ID was already
 * seen in the last 60 seconds, and it logs the send and receive outcomes by ID. It also builds the
 * StreamListenerAspect that later unwraps these envelopes and uses their tenant ID.
 */
package com.dortera.cloudt.tenant.config.cloudstream;

import com.dortera.yst.core.isolate.Isolatable;
import com.dortera.yst.core.security.util.SecurityUtil;
import com.dortera.yst.security.entity.GeneralUserDetails;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.ChannelInterceptor;

/**
 * spring cloud stream 配置；
 *
 */
public class SpringCloudStreamConfig {

    private static final Logger log = LogManager.getLogger(SpringCloudStreamConfig.class);

    /**
     * 默认的 ChannelInterceptor 消息拦截器
     * 发送方：将消息体包装为 CloudtStreamMessage，并带上消息ID和当前租户ID
     * 接收方：根据消息ID过滤重复消息，并记录处理结果
     */
    public ChannelInterceptor defaultChannelInterceptor() {
        // Each call returns a new interceptor with its own cache, so duplicate filtering only
        // spans messages that pass through the same instance.
        return new ChannelInterceptor() {
            // 用于消息幂等性检查
            private final Cache<String, String> MSG_CACHE = Caffeine.newBuilder()
            .maximumSize(1000).expireAfterWrite(Duration.ofSeconds(60)).build();

            @Override
            public Message<?> preSend(Message<?> message, MessageChannel channel) {
                // A payload that is already wrapped is returned as is, so it is never wrapped a
                // second time.
                if (message.getPayload() instanceof CloudtStreamMessage) {
                    return message;
                }
                CloudtStreamMessage<Object> cloudtStreamMessage = new CloudtStreamMessage<>();
                cloudtStreamMessage.setMessageId(UUID.randomUUID().toString());
                cloudtStreamMessage.setPayload(message.getPayload());
                // sysTenantId stays unset when there is no current user or the user has no tenant;
                // receivers then get a null tenant ID.
                GeneralUserDetails currentUser = SecurityUtil.getUser();
                if (currentUser != null && currentUser.getTenant() != null) {
                    cloudtStreamMessage.setSysTenantId(currentUser.getTenant().getId().toString());
                }

                // The envelope replaces the payload, but every original header is copied across so
                // routing and metadata are kept.
                return MessageBuilder.withPayload(cloudtStreamMessage)
                    .copyHeaders(message.getHeaders())
                    .build();
            }

            @Override
            public void afterSendCompletion(Message<?> message, MessageChannel channel, boolean sent, Exception ex) {
                // Only wrapped messages are logged; the outcome is chosen by whether ex is null.
                if (message.getPayload() instanceof CloudtStreamMessage) {
                    CloudtStreamMessage<Object> cloudtStreamMessage = (CloudtStreamMessage<Object>) message.getPayload();
                    if (ex == null) {
                        log.info("成功发送MQ消息：{}", cloudtStreamMessage.getMessageId());
                    } else {
                        log.info("发送MQ消息失败：", ex);
                    }
                }
            }

            @Override
            public Message<?> postReceive(Message<?> message, MessageChannel channel) {
                // Returning null from postReceive drops the message. The first arrival of an ID
                // records it, so a second copy within 60 seconds is dropped. A copy also passes
                // again once the entry expires or is evicted past 1000 entries. Messages with a
                // null ID are never filtered.
                if (message.getPayload() instanceof CloudtStreamMessage) {
                    CloudtStreamMessage<Object> cloudtStreamMessage = (CloudtStreamMessage<Object>) message.getPayload();
                    String messageId = cloudtStreamMessage.getMessageId();
                    if (messageId != null) {
                        if (MSG_CACHE.getIfPresent(messageId) != null) {
                            return null;
                        }
                        MSG_CACHE.put(messageId, "1");
                    }
                }
                return message;
            }

            @Override
            public void afterReceiveCompletion(Message<?> message, MessageChannel channel, Exception ex) {
                // The message can be null here when nothing was received, so it is checked before
                // the payload is read.
                if (message != null && message.getPayload() instanceof CloudtStreamMessage) {
                    CloudtStreamMessage<Object> cloudtStreamMessage = (CloudtStreamMessage<Object>) message.getPayload();
                    String messageId = cloudtStreamMessage.getMessageId();
                    if (ex == null) {
                        log.info("接收处理消息【{}】成功！", messageId);
                    } else {
                        log.error("接收处理消息【" + messageId + "】失败：", ex);
                    }
                }
            }
        };
    }

    /**
     * Hands the given isolatable to the aspect, which uses it to run each listener under the
     * message's tenant.
     */
    public StreamListenerAspect streamListenerAspect(Isolatable isolatable) {
        return new StreamListenerAspect(isolatable);
    }

}
