/*
 * Serves logout and current-user requests from the token and user held in the security context.
 * Logout passes both to the delegate authentication callable and answers with the username. The
 * current-user call blanks passwords before returning the details.
 */
package com.dortera.cloudt.authorization.api.provider.security.impl;

import com.dortera.cloudt.authorization.api.client.config.security.handler.DelegateAuthenticationCallable;
import com.dortera.cloudt.authorization.api.provider.AuthenticationService;
import com.dortera.cloudt.authorization.core.SecurityContextUtil;
import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.security.entity.GeneralUserDetails;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;

public class DefaultAuthenticationService implements AuthenticationService {

    private final DelegateAuthenticationCallable authenticationCallable;

    public DefaultAuthenticationService(DelegateAuthenticationCallable authenticationCallable) {
        this.authenticationCallable = authenticationCallable;
    }

    @Override
    public ApiResult<String> logout(HttpServletRequest request, HttpServletResponse response) {
        String token = SecurityContextUtil.currentToken();
        GeneralUserDetails user = SecurityContextUtil.currentUser();
        // A request with no token or no user is treated as already logged out; it returns success
        // with no data and skips the callable.
        if (!StringUtils.hasText(token) || null == user) {
            return ApiResult.ok();
        }
        authenticationCallable.onLogout(request, response, token, user);
        return ApiResult.ok(user.getUsername());
    }

    @Override
    public ApiResult<GeneralUserDetails> currentUser() {
        GeneralUserDetails user = SecurityContextUtil.currentUserIfUnauthorizedThrow();
        // Both the details object and the wrapped user carry a password, so both are blanked to
        // keep any password value out of the result.
        user.setPassword("");
        user.getUser().setPassword("");
        return ApiResult.ok(user);
    }
}
