/*
 * Tags messages leaving output channels with the session tenant's id in the current_tenant_id
 * header, the header the input interceptor reads on the receiving side, and logs each send result.
 */
package com.dortera.cloudt.tenant.config.support.cloudstream;

import com.dortera.cloudt.tenant.TenantClient;
import com.dortera.yst.system.dto.SysTenantDTO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.messaging.support.MessageHeaderAccessor;

/**
 * {@link MessageChannel} 租户隔离输出拦截器
 * <p>
 *     向输出通道发送消息前, 在消息头中添加当前租户信息
 * </p>
 */
public class TenantMessagingOutputInterceptor implements ChannelInterceptor {

    private static final Logger log = LogManager.getLogger(TenantMessagingOutputInterceptor.class);

    @Override
    public Message<?> preSend(Message<?> message, MessageChannel channel) {
        SysTenantDTO tenant = TenantClient.getSessionTenant();
        // Without a session tenant the message is sent unchanged and carries no tenant header.
        if (tenant == null) {
            return message;
        }
        MessageHeaderAccessor headerAccessor = MessageHeaderAccessor.getMutableAccessor(message);
        // IfAbsent keeps a tenant id the sender already placed on the message.
        headerAccessor.setHeaderIfAbsent("current_tenant_id", tenant.getId());

        // A new message is built from the payload and the accessor's headers so the added header
        // is part of what is sent.
        return MessageBuilder.withPayload(message.getPayload()).copyHeaders(headerAccessor.getMessageHeaders()).build();
    }


    @Override
    public void afterSendCompletion(Message<?> message, MessageChannel channel, boolean sent, Exception ex) {
        if (ex == null) {
            log.info("MQ消息【{}】发送成功，所属租户{}！", () -> message.getHeaders().getId(), () -> message.getHeaders().get("current_tenant_id"));
        } else {
            log.error("MQ消息发送失败：", ex);
        }
    }

}
