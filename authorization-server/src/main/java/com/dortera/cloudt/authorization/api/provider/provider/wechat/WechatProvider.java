package com.dortera.cloudt.authorization.api.provider.provider.wechat;

import com.dortera.cloudt.authorization.api.provider.config.system.WechatProperties;
import com.dortera.cloudt.authorization.api.provider.provider.wechat.param.WechatAccessToken;
import com.dortera.cloudt.authorization.api.provider.provider.wechat.param.WechatUserInfo;
import com.dortera.yst.common.exception.BusinessException;

import org.springframework.util.StringUtils;

/**
 * 微信授权：code换取用户信息
 */
public class WechatProvider {

    private final WechatProperties wechatProperties;
    /**
     * getInstance creates a new tool each time, so the apiUrl set below affects only this
     * provider.
     */
    private final WechatTool wechatTool = WechatTool.getInstance();

    public WechatProvider(WechatProperties wechatProperties) {
        this.wechatProperties = wechatProperties;
        wechatTool.setApiUrl(wechatProperties.getApiUrl());
    }

    /**
     * Throws when appId has no configured secret. Returns null when Wechat gives no access token.
     */
    public WechatUserInfo getUserInfo(String appId, String code) {
        String secret = wechatProperties.getApps().get(appId);
        if (!StringUtils.hasText(secret)) {
            throw new BusinessException("未配置微信应用" + appId);
        }
        WechatAccessToken accessToken = wechatTool.oauth2AccessToken(appId, secret, code);
        if (accessToken == null || !StringUtils.hasText(accessToken.getAccessToken())) {
            return null;
        }
        // The openid comes from the token response and is paired with that token.
        return wechatTool.snsUserInfo(accessToken.getAccessToken(), accessToken.getOpenid());
    }
}
