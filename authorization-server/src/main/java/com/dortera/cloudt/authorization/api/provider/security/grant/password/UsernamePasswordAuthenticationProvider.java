/*
 * Authenticates a username-and-password login in two steps that the inherited flow calls.
 * retrieveUser rejects a blank username, verifies the captcha and then loads the user by username.
 * additionalAuthenticationChecks runs the parent's checks and then compares the password. The
 * captcha is skipped only when the client says none is needed and the server allows skipping.
 */
package com.dortera.cloudt.authorization.api.provider.security.grant.password;

import com.dortera.cloudt.authorization.api.client.common.AuthorizationException;
import com.dortera.cloudt.authorization.api.provider.provider.LoginSupportProvider;
import com.dortera.cloudt.authorization.api.provider.security.grant.AbstractCustomAuthenticationProvider;
import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.security.entity.GeneralUserDetails;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.NonNull;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.util.StringUtils;

public class UsernamePasswordAuthenticationProvider extends AbstractCustomAuthenticationProvider<UsernamePasswordAuthenticationToken> {
    private static final Logger log = LogManager.getLogger(UsernamePasswordAuthenticationProvider.class);
    @Autowired
    private LoginSupportProvider loginSupportProvider;

    @Override
    @NonNull
    protected GeneralUserDetails retrieveUser(UsernamePasswordAuthenticationToken authentication)
        throws AuthenticationException {
        // A null or whitespace-only username is rejected before the captcha service is called.
        String principal = (String) authentication.getPrincipal();
        if (!StringUtils.hasText(principal)) {
            throw new AuthorizationException("用户名为空");
        }
        // 验证码校验
        this.checkCaptcha(authentication);
        return userDetailManager.loadUserByUsername(principal);
    }


    @Override
    protected void additionalAuthenticationChecks(GeneralUserDetails userDetails, UsernamePasswordAuthenticationToken authentication) throws AuthenticationException {
        super.additionalAuthenticationChecks(userDetails, authentication);
        // 校验密码
        if (authentication.getCredentials() == null) {
            log.debug("Failed to authenticate since no credentials provided");
            // Absent credentials and a mismatched password raise the same BadCredentialsException
            // message.
            throw new BadCredentialsException("用户名或密码不正确");
        }
        String presentedPassword = authentication.getCredentials().toString();
        // passwordEncoder.matches takes the raw submitted text first and the stored encoded
        // password second.
        if (!passwordEncoder.matches(presentedPassword, userDetails.getPassword())) {
            log.debug("Failed to authenticate since password does not match stored value");
            throw new BadCredentialsException("用户名或密码不正确");
        }

    }

    private void checkCaptcha(UsernamePasswordAuthenticationToken authentication) {
        Boolean need = authentication.getCaptchaNeeded();
        // For example, a false flag with captchaSkipAllowed null or false still goes on to
        // verification, as does a null flag.
        if (need != null && !need && Boolean.TRUE.equals(configProperties.getLogin().getCaptchaSkipAllowed())) {
            // 不需要校验，且服务端允许跳过
            return;
        }
        ApiResult<Boolean> verifyResult = loginSupportProvider.verifyCaptcha(authentication.getCaptchaKey(),
            authentication.getCaptchaText());
        // A failed service call throws with the service's own message. Otherwise, a null or false
        // result means the captcha expired or was wrong.
        if (!verifyResult.isSuccess()) {
            throw new AuthorizationException(verifyResult.getMsg());
        }
        if (verifyResult.getData() == null || !verifyResult.getData()) {
            throw new AuthorizationException("验证码已过期或验证码错误");
        }
    }

}
