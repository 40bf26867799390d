package com.dortera.cloudt.authorization.api.provider.security.grant.client_user;

import com.dortera.cloudt.authorization.api.client.common.AuthorizationException;
import com.dortera.cloudt.authorization.api.provider.security.grant.AbstractCustomAuthenticationProvider;
import com.dortera.yst.security.entity.GeneralUserDetails;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.util.StringUtils;

/**
 * The principal is a user name and the credential is a client secret. The user is loaded by name
 * only after the secret matches, and no user password is checked.
 */
public class ClientUserAuthenticationProvider extends AbstractCustomAuthenticationProvider<ClientUserAuthenticationToken> {

    private RegisteredClientRepository registeredClientRepository;

    @Override
    protected GeneralUserDetails retrieveUser(ClientUserAuthenticationToken authentication) throws AuthenticationException {
        String username = (String) authentication.getPrincipal();
        if (!StringUtils.hasText(username) || !StringUtils.hasText(authentication.getClientId())) {
            throw new AuthorizationException("用户名或客户端为空");
        }
        // The repository is optional. Without it every request fails with the client
        // authentication error.
        RegisteredClient client = registeredClientRepository == null ? null
                : registeredClientRepository.findByClientId(authentication.getClientId());
        if (client == null || authentication.getCredentials() == null
                || !passwordEncoder.matches(authentication.getCredentials().toString(), client.getClientSecret())) {
            throw new BadCredentialsException("客户端认证失败");
        }
        return userDetailManager.loadUserByUsername(username);
    }

    @Autowired(required = false)
    public void setRegisteredClientRepository(RegisteredClientRepository registeredClientRepository) {
        this.registeredClientRepository = registeredClientRepository;
    }
}
