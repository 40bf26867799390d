// Stand-in: the platform's messenger service (MsgCarrierDubboService, called over Dubbo); records and logs each message instead of sending it.
package com.dortera.cloudt.stubs.messenger;

import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.coord.messenger.sender.provider.MsgCarrierDubboService;
import com.dortera.yst.coord.messenger.sender.provider.param.GeneralDubboCarrier;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.dubbo.config.annotation.DubboService;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@DubboService
public class MessengerStandIn implements MsgCarrierDubboService {

    private static final Logger log = LogManager.getLogger(MessengerStandIn.class);

    /** 收到的消息 */
    public static final List<GeneralDubboCarrier> RECEIVED = new CopyOnWriteArrayList<>();

    @Override
    public ApiResult<Object> generalSend(List<GeneralDubboCarrier> carriers) {
        RECEIVED.addAll(carriers);
        carriers.forEach(c -> log.info("消息 {} 发往 {}：{}", c.getTransType(), c.getTos(), c.getPureContent()));
        return ApiResult.ok();
    }
}
