/*
 * Restores the tenant context for messages arriving on input channels. preSend reads the tenant id
 * header, loads the tenant and stores it in TenantContextHolder before the message is handled.
 * afterSendCompletion clears it again and logs the outcome under the message id.
 */
package com.dortera.cloudt.tenant.config.support.cloudstream;

import cn.hutool.core.util.ObjectUtil;

import com.dortera.cloudt.tenant.TenantClient;
import com.dortera.cloudt.tenant.config.support.TenantContextHolder;
import com.dortera.yst.common.exception.BusinessException;
import com.dortera.yst.system.dto.SysTenantDTO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.ChannelInterceptor;

/**
 * {@link org.springframework.messaging.MessageChannel} 租户隔离输入拦截器
 * <p>
 *     接收MQ消息时, 根据消息头中的租户信息设置当前租户
 * </p>
 */
public class TenantMessagingInputInterceptor implements ChannelInterceptor {

    private static final Logger log = LogManager.getLogger(TenantMessagingInputInterceptor.class);

    @Override
    public Message<?> preSend(Message<?> message, MessageChannel channel) {
        // Messages without the header pass through untouched and leave any existing context as it
        // is.
        Long tenantId = obtainTenantId(message);
        if (tenantId != null) {
            // 当租户不存在时, 不能进入后面的业务, 直接产生失败即可
            SysTenantDTO tenant = TenantClient.getTenant(tenantId);
            if (tenant == null) {
                // Throwing from preSend stops delivery, so the handler never runs for an unknown
                // tenant.
                throw new BusinessException("MQ消息【" + obtainMessageId(message) + "】处理失败，未找到租户：" + tenantId);
            }

            // 设置当前租户
            TenantContextHolder.setCurrentTenant(tenant);
        }
        return message;
    }

    @Override
    public void afterSendCompletion(Message<?> message, MessageChannel channel, boolean sent, Exception ex) {
        // 处理完成后, 清除租户相关信息
        Long tenantId = obtainTenantId(message);
        // Cleared only when preSend could have set it, so a message without the header does not
        // wipe context set elsewhere on the thread.
        if (tenantId != null) {
            TenantContextHolder.clearCurrentTenant();
        }

        if (ex == null) {
            // Suppliers defer building the log arguments until info logging is enabled.
            log.info("MQ消息【{}】接收处理成功，所属租户{}", () -> this.obtainMessageId(message), () -> tenantId);
        } else {
            log.error("MQ消息【" + obtainMessageId(message) + "】接收处理失败，所属租户" + tenantId, ex);
        }
    }

    private String obtainMessageId(Message<?> message) {
        // An absent header id logs as an empty string.
        return ObjectUtil.defaultIfNull(message.getHeaders().getId(), "").toString();
    }

    private Long obtainTenantId(Message<?> message) {
        Object tenantId = message.getHeaders().get("current_tenant_id");
        if (tenantId == null) {
            return null;
        }

        // A Long is used as is and anything else is parsed from its text, e.g. the String "42" or
        // Integer 42 both give 42L; non-numeric values throw NumberFormatException.
        return tenantId instanceof Long ? (Long) tenantId : Long.parseLong(tenantId.toString());
    }

}
