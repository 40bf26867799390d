/*
 * Resolves a WeChat mini-program login to a user by openid. An openid already on the token is used
 * directly. Otherwise the app id (principal) and login code (credentials) are exchanged through
 * WechatProvider for an openid. That openid is then looked up through the injected
 * UserDetailManager.
 */
package com.dortera.cloudt.authorization.api.provider.security.grant.wx_minapp;

import com.dortera.cloudt.authorization.api.client.common.AuthorizationException;
import com.dortera.cloudt.authorization.api.provider.provider.user.UserDetailManager;
import com.dortera.cloudt.authorization.api.provider.provider.wechat.WechatProvider;
import com.dortera.cloudt.authorization.api.provider.provider.wechat.param.WechatUserInfo;
import com.dortera.cloudt.authorization.api.provider.security.grant.AbstractCustomAuthenticationProvider;
import com.dortera.yst.security.entity.GeneralUserDetails;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.AuthenticationException;
import org.springframework.util.StringUtils;

public class WechatOpenidAuthenticationProvider extends AbstractCustomAuthenticationProvider<WechatOpenidAuthenticationToken> {
    private static final Logger log = LogManager.getLogger(WechatOpenidAuthenticationProvider.class);
    @Autowired
    private WechatProvider wechatProvider;

    @Autowired
    private UserDetailManager userDetailManager;

    @Override
    protected GeneralUserDetails retrieveUser(WechatOpenidAuthenticationToken authentication) throws AuthenticationException {
        String openId = authentication.getOpenId();
        String appId = (String) authentication.getPrincipal();
        String wxCode = (String) authentication.getCredentials();
        // A present openid takes priority, so in that case appId and the code are neither checked
        // nor used.
        if (StringUtils.hasText(openId)) {
            return userDetailManager.loadUserByWechatOpenid(openId);
        }
        // Without an openid, both appId and the code must have text, or the request is rejected as
        // incomplete.
        if (!StringUtils.hasText(appId) || !StringUtils.hasText(wxCode)) {
            throw new AuthorizationException("请求有误，参数不完整");
        }
        openId = this.obtainOpenid(appId, wxCode);

        return userDetailManager.loadUserByWechatOpenid(openId);
    }



    private String obtainOpenid(String appId, String wxCode) {
        // 根据wx_code换取openid
        try {
            // Any exception from the WeChat exchange is wrapped in an AuthorizationException that
            // keeps the cause. A null user info gives a null openid.
            WechatUserInfo userInfo = wechatProvider.getUserInfo(appId, wxCode);
            if (userInfo == null) {
                return null;
            }
            return userInfo.getOpenid();
        } catch (Exception e) {
            throw new AuthorizationException("微信服务授权异常", e);
        }
    }
}
