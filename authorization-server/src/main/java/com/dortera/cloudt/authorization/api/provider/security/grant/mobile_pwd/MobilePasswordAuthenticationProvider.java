package com.dortera.cloudt.authorization.api.provider.security.grant.mobile_pwd;

import com.dortera.cloudt.authorization.api.client.common.AuthorizationException;
import com.dortera.cloudt.authorization.api.provider.security.grant.AbstractCustomAuthenticationProvider;
import com.dortera.yst.security.entity.GeneralUserDetails;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.util.StringUtils;

/**
 * Authenticates with a mobile number as principal and a password as credentials, checked against
 * the password stored for the user found by that mobile.
 */
public class MobilePasswordAuthenticationProvider extends AbstractCustomAuthenticationProvider<MobilePasswordAuthenticationToken> {

    @Override
    protected GeneralUserDetails retrieveUser(MobilePasswordAuthenticationToken authentication) throws AuthenticationException {
        String mobile = (String) authentication.getPrincipal();
        // A blank mobile is rejected before any user lookup.
        if (!StringUtils.hasText(mobile)) {
            throw new AuthorizationException("手机号为空");
        }
        return userDetailManager.loadUserByMobile(mobile);
    }

    @Override
    protected void additionalAuthenticationChecks(GeneralUserDetails userDetails, MobilePasswordAuthenticationToken authentication) throws AuthenticationException {
        // The base checks run first, so their failures are reported before the password is
        // compared.
        super.additionalAuthenticationChecks(userDetails, authentication);
        // A missing password and a wrong one give the same message, which doesn't say whether the
        // mobile or the password failed.
        if (authentication.getCredentials() == null
                || !passwordEncoder.matches(authentication.getCredentials().toString(), userDetails.getPassword())) {
            throw new BadCredentialsException("手机号或密码不正确");
        }
    }
}
