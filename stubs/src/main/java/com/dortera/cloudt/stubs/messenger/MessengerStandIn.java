// Stand-in: the platform's messenger service (MsgCarrierDubboService, called over Dubbo); records each message instead of sending it.
package com.dortera.cloudt.stubs.messenger;

import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.coord.messenger.sender.provider.MsgCarrierDubboService;
import com.dortera.yst.coord.messenger.sender.provider.param.GeneralDubboCarrier;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService
public class MessengerStandIn implements MsgCarrierDubboService {

    /** 收到的消息 */
    public static final List<GeneralDubboCarrier> RECEIVED = new CopyOnWriteArrayList<>();

    @Override
    public ApiResult<Object> generalSend(List<GeneralDubboCarrier> carriers) {
        RECEIVED.addAll(carriers);
        return ApiResult.ok();
    }
}
