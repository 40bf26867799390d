package com.dortera.yst.coord.messenger.sender.provider;

import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.coord.messenger.sender.provider.param.GeneralDubboCarrier;

import java.util.List;

/**
 * 消息服务（Dubbo）
 */
public interface MsgCarrierDubboService {

    /**
     * 发送消息
     */
    ApiResult<Object> generalSend(List<GeneralDubboCarrier> carriers);
}
