package com.dortera.cloudt.authorization.api.provider.security.grant.mobile_sms;

import com.dortera.cloudt.authorization.api.client.common.AuthorizationException;
import com.dortera.cloudt.authorization.api.provider.config.system.SmsCodeEnum;
import com.dortera.cloudt.authorization.api.provider.provider.sms.SmsCodeProvider;
import com.dortera.cloudt.authorization.api.provider.security.grant.AbstractCustomAuthenticationProvider;
import com.dortera.yst.security.entity.GeneralUserDetails;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.AuthenticationException;
import org.springframework.util.StringUtils;

/**
 * Authenticates with a mobile number and an SMS login code; no password is compared.
 */
public class MobileSmsAuthenticationProvider extends AbstractCustomAuthenticationProvider<MobileSmsAuthenticationToken> {

    private SmsCodeProvider smsCodeProvider;

    /**
     * Checks run in order: blank input, SMS service present, code valid, then user lookup. A wrong
     * code therefore never reaches the user store.
     */
    @Override
    protected GeneralUserDetails retrieveUser(MobileSmsAuthenticationToken authentication) throws AuthenticationException {
        String mobile = (String) authentication.getPrincipal();
        String code = (String) authentication.getCredentials();
        if (!StringUtils.hasText(mobile) || !StringUtils.hasText(code)) {
            throw new AuthorizationException("手机号或验证码为空");
        }
        // Null when no SmsCodeProvider bean exists; SMS login is then rejected rather than
        // skipped.
        if (smsCodeProvider == null) {
            throw new AuthorizationException("短信服务未启用");
        }
        if (!smsCodeProvider.verify(SmsCodeEnum.LOGIN, mobile, code)) {
            throw new AuthorizationException("验证码已过期或验证码错误");
        }
        return userDetailManager.loadUserByMobile(mobile);
    }

    /**
     * Optional injection lets the server start without an SMS provider.
     */
    @Autowired(required = false)
    public void setSmsCodeProvider(SmsCodeProvider smsCodeProvider) {
        this.smsCodeProvider = smsCodeProvider;
    }
}
