package com.dortera.cloudt.authorization.api.provider.security.grant.wx_minapp;

import com.dortera.cloudt.authorization.api.client.common.LoginType;
import com.dortera.cloudt.authorization.api.client.token.AbstractCustomAuthenticationToken;
import com.dortera.cloudt.authorization.api.provider.common.CustomOAuth2ParameterNames;
import com.dortera.cloudt.context.util.HttpServletUtil;
import com.dortera.yst.common.constant.Terminal;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import lombok.Getter;
import lombok.Setter;
import org.springframework.lang.NonNull;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

/**
 * 微信登录：principal为appId，credentials为微信code，或直接使用openId
 */
@Getter
@Setter
public class WechatOpenidAuthenticationToken extends AbstractCustomAuthenticationToken<WechatOpenidAuthenticationToken> {
    private static final long serialVersionUID = -3395283128370465208L;

    /** 微信openid */
    private String openId;

    /**
     * Yields an empty token; convert builds a new one per request.
     */
    public WechatOpenidAuthenticationToken() {
        super(null, null);
    }

    public WechatOpenidAuthenticationToken(Object principal, Object credentials,
                                           Collection<? extends GrantedAuthority> authorities) {
        super(principal, credentials, authorities);
    }

    @Override
    @NonNull
    public LoginType loginType() {
        return LoginType.WX_MINAPP;
    }

    @Override
    @NonNull
    public WechatOpenidAuthenticationToken convert(@NonNull HttpServletRequest request) {
        MultiValueMap<String, String> parameters = HttpServletUtil.getParameters(request);
        // Only the first value of each parameter is read.
        String terminal = parameters.getFirst(CustomOAuth2ParameterNames.TERMINAL);
        WechatOpenidAuthenticationToken token = new WechatOpenidAuthenticationToken();
        // A blank terminal gives null; an unknown name makes Terminal.valueOf throw
        // IllegalArgumentException.
        token.setTerminal(StringUtils.hasText(terminal) ? Terminal.valueOf(terminal) : null);
        // The appId, code and openId are copied as sent and each may be null; which one is
        // required is decided downstream.
        token.setPrincipal(parameters.getFirst(CustomOAuth2ParameterNames.WECHAT_APPID));
        token.setCredentials(parameters.getFirst(CustomOAuth2ParameterNames.WECHAT_CODE));
        token.setOpenId(parameters.getFirst(CustomOAuth2ParameterNames.WECHAT_OPENID));
        return token;
    }
}
