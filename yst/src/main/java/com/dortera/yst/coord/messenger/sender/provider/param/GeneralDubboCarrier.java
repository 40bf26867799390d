/*
 * Serializable message payload sent over Dubbo, holding recipients, plain text, a rich-content
 * flag and a transport type.
 */
package com.dortera.yst.coord.messenger.sender.provider.param;

import java.io.Serializable;

import lombok.Data;

/**
 * 通用消息载体
 */
@Data
public class GeneralDubboCarrier implements Serializable {
    private static final long serialVersionUID = 1L;
    /** 接收方 */
    private String[] tos;
    /** 纯文本内容 */
    private String pureContent;
    /** 是否富文本 */
    private Boolean isRichContent;
    /** 发送方式，如 SMS */
    private String transType;
}
