package com.dortera.cloudt.authorization.api.provider.security.grant.password;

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
 * 用户名密码登录
 */
@Getter
@Setter
public class UsernamePasswordAuthenticationToken extends AbstractCustomAuthenticationToken<UsernamePasswordAuthenticationToken> {
    private static final long serialVersionUID = -7206452893411457806L;

    /** 验证码 */
    private String captchaText;
    /** 验证码标识 */
    private String captchaKey;
    /** 是否需要验证码，为 null 或 true 时校验验证码 */
    private Boolean captchaNeeded;

    /**
     * Yields an empty token; convert fills a new instance instead of this one.
     */
    public UsernamePasswordAuthenticationToken() {
        super(null, null);
    }

    public UsernamePasswordAuthenticationToken(Object principal, Object credentials,
                                               Collection<? extends GrantedAuthority> authorities) {
        super(principal, credentials, authorities);
    }

    @Override
    @NonNull
    public LoginType loginType() {
        return LoginType.PASSWORD;
    }

    @Override
    @NonNull
    public UsernamePasswordAuthenticationToken convert(@NonNull HttpServletRequest request) {
        MultiValueMap<String, String> parameters = HttpServletUtil.getParameters(request);
        String terminal = parameters.getFirst(CustomOAuth2ParameterNames.TERMINAL);
        // Read as text so that an absent parameter can be told apart from an explicit false.
        String captchaNeeded = parameters.getFirst(CustomOAuth2ParameterNames.CAPTCHA_NEED);
        UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken();
        // A blank terminal gives null; an unknown name makes Terminal.valueOf throw
        // IllegalArgumentException.
        token.setTerminal(StringUtils.hasText(terminal) ? Terminal.valueOf(terminal) : null);
        token.setPrincipal(parameters.getFirst(CustomOAuth2ParameterNames.USERNAME));
        token.setCredentials(parameters.getFirst(CustomOAuth2ParameterNames.PASSWORD));
        token.setCaptchaText(parameters.getFirst(CustomOAuth2ParameterNames.CAPTCHA_TEXT));
        token.setCaptchaKey(parameters.getFirst(CustomOAuth2ParameterNames.CAPTCHA_UID));
        // Blank or absent gives true. Otherwise only "true" in any case gives true: "TRUE" gives
        // true, "false", "0" or "yes" give false. It is never left null here.
        token.setCaptchaNeeded(!StringUtils.hasText(captchaNeeded) || Boolean.parseBoolean(captchaNeeded));
        return token;
    }
}
