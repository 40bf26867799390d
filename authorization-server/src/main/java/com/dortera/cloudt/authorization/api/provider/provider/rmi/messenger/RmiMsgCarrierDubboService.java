package com.dortera.cloudt.authorization.api.provider.provider.rmi.messenger;

import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.coord.messenger.sender.provider.MsgCarrierDubboService;
import com.dortera.yst.coord.messenger.sender.provider.param.GeneralDubboCarrier;

import java.util.List;

import org.apache.dubbo.config.annotation.DubboReference;

/**
 * 消息服务的远程调用
 */
public class RmiMsgCarrierDubboService {

    /**
     * check=false keeps startup from failing when no provider is available yet; init=false defers
     * creating the reference until first use.
     */
    @DubboReference(check = false, init = false)
    private MsgCarrierDubboService msgCarrierDubboService;

    /**
     * Passes the carriers through unchanged and returns the remote result as is.
     */
    public ApiResult<Object> generalSend(List<GeneralDubboCarrier> carriers) {
        return msgCarrierDubboService.generalSend(carriers);
    }
}
