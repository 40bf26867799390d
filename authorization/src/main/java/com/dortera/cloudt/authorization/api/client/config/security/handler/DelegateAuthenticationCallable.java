package com.dortera.cloudt.authorization.api.client.config.security.handler;

import com.dortera.cloudt.authorization.api.client.config.support.AuthenticationCallable;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.security.core.Authentication;

/**
 * 依次调用所有AuthenticationCallable
 */
public class DelegateAuthenticationCallable implements AuthenticationCallable {

    /**
     * Forwards login and logout events to every AuthenticationCallable bean. With no beans, both
     * methods do nothing.
     */
    private final ObjectProvider<AuthenticationCallable> authenticationCallables;

    private DelegateAuthenticationCallable(ObjectProvider<AuthenticationCallable> authenticationCallables) {
        this.authenticationCallables = authenticationCallables;
    }

    public static DelegateAuthenticationCallable getInstance(ObjectProvider<AuthenticationCallable> authenticationCallables) {
        return new DelegateAuthenticationCallable(authenticationCallables);
    }

    @Override
    public void onLogin(HttpServletRequest request, HttpServletResponse response, String grantType,
                        Authentication authentication) throws IOException, ServletException {
        // Callables run in the provider's order. An exception from one stops the ones after it.
        for (AuthenticationCallable callable : authenticationCallables) {
            callable.onLogin(request, response, grantType, authentication);
        }
    }

    @Override
    public void onLogout(HttpServletRequest request, HttpServletResponse response, String token, Object principal) {
        for (AuthenticationCallable callable : authenticationCallables) {
            callable.onLogout(request, response, token, principal);
        }
    }
}
