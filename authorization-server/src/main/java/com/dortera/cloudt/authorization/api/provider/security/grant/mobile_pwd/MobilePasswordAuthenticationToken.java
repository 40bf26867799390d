package com.dortera.cloudt.authorization.api.provider.security.grant.mobile_pwd;

import com.dortera.cloudt.authorization.api.client.common.LoginType;
import com.dortera.cloudt.authorization.api.client.token.AbstractCustomAuthenticationToken;
import com.dortera.cloudt.authorization.api.provider.common.CustomOAuth2ParameterNames;
import com.dortera.cloudt.context.util.HttpServletUtil;
import com.dortera.yst.common.constant.Terminal;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.springframework.lang.NonNull;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

/**
 * 手机号密码登录
 */
public class MobilePasswordAuthenticationToken extends AbstractCustomAuthenticationToken<MobilePasswordAuthenticationToken> {
    private static final long serialVersionUID = 2370945238741264815L;

    /**
     * Yields a token with no principal or credentials; convert never fills this instance and
     * always builds a new one.
     */
    public MobilePasswordAuthenticationToken() {
        super(null, null);
    }

    public MobilePasswordAuthenticationToken(Object principal, Object credentials,
                                             Collection<? extends GrantedAuthority> authorities) {
        super(principal, credentials, authorities);
    }

    @Override
    @NonNull
    public LoginType loginType() {
        return LoginType.MOBILE_PWD;
    }

    @Override
    @NonNull
    public MobilePasswordAuthenticationToken convert(@NonNull HttpServletRequest request) {
        // Only the first value of each parameter is used; repeated parameters are ignored.
        MultiValueMap<String, String> parameters = HttpServletUtil.getParameters(request);
        String terminal = parameters.getFirst(CustomOAuth2ParameterNames.TERMINAL);
        MobilePasswordAuthenticationToken token = new MobilePasswordAuthenticationToken();
        // A blank terminal leaves it null; an unknown name makes Terminal.valueOf throw
        // IllegalArgumentException.
        token.setTerminal(StringUtils.hasText(terminal) ? Terminal.valueOf(terminal) : null);
        // The mobile and password are stored as given, possibly null; emptiness is checked by the
        // provider.
        token.setPrincipal(parameters.getFirst(CustomOAuth2ParameterNames.MOBILE));
        token.setCredentials(parameters.getFirst(CustomOAuth2ParameterNames.PASSWORD));
        return token;
    }
}
