package com.dortera.cloudt.authorization.api.provider.security.grant.client_user;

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
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

/**
 * 受信任的客户端代用户登录：principal为用户名，credentials为客户端密钥
 */
@Getter
@Setter
public class ClientUserAuthenticationToken extends AbstractCustomAuthenticationToken<ClientUserAuthenticationToken> {
    private static final long serialVersionUID = 6652098137042315867L;

    /** 客户端ID */
    private String clientId;

    /**
     * Used by convert() and by the grant provider to create an empty token before filling it.
     */
    public ClientUserAuthenticationToken() {
        super(null, null);
    }

    /**
     * The provider base class calls this constructor by reflection to build the success token.
     */
    public ClientUserAuthenticationToken(Object principal, Object credentials,
                                         Collection<? extends GrantedAuthority> authorities) {
        super(principal, credentials, authorities);
    }

    @Override
    @NonNull
    public LoginType loginType() {
        return LoginType.CLIENT_USER;
    }

    @Override
    @NonNull
    public ClientUserAuthenticationToken convert(@NonNull HttpServletRequest request) {
        MultiValueMap<String, String> parameters = HttpServletUtil.getParameters(request);
        // An unknown terminal name makes valueOf throw IllegalArgumentException, which callers
        // turn into an authentication error.
        String terminal = parameters.getFirst(CustomOAuth2ParameterNames.TERMINAL);
        ClientUserAuthenticationToken token = new ClientUserAuthenticationToken();
        token.setTerminal(StringUtils.hasText(terminal) ? Terminal.valueOf(terminal) : null);
        token.setPrincipal(parameters.getFirst(CustomOAuth2ParameterNames.USERNAME));
        // These request values are used on the login-filter path. The client_user grant overwrites
        // client id and credentials with those of the authenticated client.
        token.setCredentials(parameters.getFirst(OAuth2ParameterNames.CLIENT_SECRET));
        token.setClientId(parameters.getFirst(OAuth2ParameterNames.CLIENT_ID));
        return token;
    }
}
