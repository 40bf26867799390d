package com.dortera.cloudt.authorization.api.provider.security.grant.client_user;

import com.dortera.cloudt.authorization.api.client.client.common.OAuthClientConstant;
import com.dortera.cloudt.authorization.api.client.config.support.AuthenticationCallable;
import com.dortera.cloudt.authorization.api.client.model.OAuthToken;
import com.dortera.cloudt.authorization.api.provider.security.generator.token.TokenGenerator;

import java.time.Instant;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.OAuth2ErrorCodes;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AccessTokenAuthenticationToken;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2ClientAuthenticationToken;
import org.springframework.security.web.authentication.AuthenticationConverter;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 令牌端点的client_user授权：已认证且被授予client_user的客户端，为指定用户获取令牌
 */
public class ClientUserGrantAuthenticationProvider implements AuthenticationProvider, AuthenticationConverter {

    /**
     * Registered clients must list this grant type, or authenticate() rejects them.
     */
    private static final AuthorizationGrantType CLIENT_USER = new AuthorizationGrantType(OAuthClientConstant.SSO_GRANT_TYPE);

    private final ClientUserAuthenticationProvider userProvider;
    private final TokenGenerator tokenGenerator;
    private final AuthenticationCallable authenticationCallable;

    public ClientUserGrantAuthenticationProvider(ClientUserAuthenticationProvider userProvider, TokenGenerator tokenGenerator,
                                                 AuthenticationCallable authenticationCallable) {
        this.userProvider = userProvider;
        this.tokenGenerator = tokenGenerator;
        this.authenticationCallable = authenticationCallable;
    }

    @Override
    public Authentication convert(HttpServletRequest request) {
        try {
            // Returning null for other grant types leaves the request to other converters.
            return CLIENT_USER.getValue().equals(request.getParameter(OAuth2ParameterNames.GRANT_TYPE))
                    ? new ClientUserAuthenticationToken().convert(request) : null;
        } catch (IllegalArgumentException e) {
            // 参数不合法(如未知的登录终端)
            throw new OAuth2AuthenticationException(OAuth2ErrorCodes.INVALID_REQUEST);
        }
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // The client must already be authenticated in the security context and be granted
        // client_user. Otherwise unauthorized_client is returned.
        Authentication clientAuthentication = SecurityContextHolder.getContext().getAuthentication();
        if (!(clientAuthentication instanceof OAuth2ClientAuthenticationToken) || !clientAuthentication.isAuthenticated()
                || !((OAuth2ClientAuthenticationToken) clientAuthentication).getRegisteredClient().getAuthorizationGrantTypes().contains(CLIENT_USER)) {
            throw new OAuth2AuthenticationException(OAuth2ErrorCodes.UNAUTHORIZED_CLIENT);
        }
        OAuth2ClientAuthenticationToken client = (OAuth2ClientAuthenticationToken) clientAuthentication;
        ClientUserAuthenticationToken token = (ClientUserAuthenticationToken) authentication;
        // The authenticated client decides the client id and secret, not request parameters. If
        // its credentials are null, userProvider rejects the request and it ends as invalid_grant.
        token.setClientId(client.getRegisteredClient().getClientId());
        token.setCredentials(client.getCredentials());
        Authentication user;
        OAuthToken oAuthToken;
        try {
            // Order of steps: authenticate the user, generate the token, then call onLogin with
            // that access token. Any failure other than an OAuth2AuthenticationException becomes
            // invalid_grant carrying the original message.
            user = userProvider.authenticate(token);
            oAuthToken = tokenGenerator.generate(user);
            // Outside a request-bound thread, currentRequestAttributes throws
            // IllegalStateException, which ends as invalid_grant.
            ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
            authenticationCallable.onLogin(attributes.getRequest(), attributes.getResponse(), oAuthToken.getAccessToken(), user);
        } catch (OAuth2AuthenticationException e) {
            throw e;
        } catch (Exception e) {
            throw new OAuth2AuthenticationException(new OAuth2Error(OAuth2ErrorCodes.INVALID_GRANT, e.getMessage(), null), e);
        }
        // expiresIn is in seconds, so 7200 gives an expiry of now plus two hours. A value of zero
        // or less leaves the expiry null. The issue time is taken locally here.
        Instant now = Instant.now();
        return new OAuth2AccessTokenAuthenticationToken(client.getRegisteredClient(), client, new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER,
                oAuthToken.getAccessToken(), now, oAuthToken.getExpiresIn() > 0 ? now.plusSeconds(oAuthToken.getExpiresIn()) : null));
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Delegating means ClientUserAuthenticationToken and its subclasses are accepted.
        return userProvider.supports(authentication);
    }
}
