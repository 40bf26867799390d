package com.dortera.cloudt.authorization.api.provider.provider.wechat;

import com.dortera.cloudt.authorization.api.provider.provider.wechat.dto.WxMaJscode2SessionDTO;
import com.dortera.yst.common.base.ApiResult;

/**
 * Both operations take the appId alongside the authorization code, so each call names its own
 * applet.
 */
public interface WechatAppletService {

    /**
     * 登录接口
     * @param code 授权code
     * @return ApiResult<WxMaJscode2SessionDTO>
     */
    ApiResult<WxMaJscode2SessionDTO> login(String code, String appId);

    /**
     * 系统用户绑定微信
     * @param userId
     * @param code
     * @return ApiResult<String>
     */
    ApiResult<String> sysUserBindingWx(String userId, String code, String appId);
}
