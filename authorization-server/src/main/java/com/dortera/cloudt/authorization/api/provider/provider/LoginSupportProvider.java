package com.dortera.cloudt.authorization.api.provider.provider;

import cn.hutool.captcha.AbstractCaptcha;

import com.dortera.cloudt.authorization.api.provider.config.system.ConfigProperties;
import com.dortera.cloudt.authorization.api.provider.config.system.SmsCodeEnum;
import com.dortera.cloudt.authorization.api.provider.model.vo.resp.CaptchaRespVO;
import com.dortera.cloudt.authorization.api.provider.provider.sms.SmsCodeProvider;
import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.common.exception.BusinessException;
import com.wf.captcha.base.Captcha;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

/**
 * 登录支持：图形验证码、短信验证码
 */
public class LoginSupportProvider {

    private final ConfigProperties configProperties;
    private CaptchaProvider captchaProvider;
    private SmsCodeProvider smsCodeProvider;

    public LoginSupportProvider(ConfigProperties configProperties) {
        this.configProperties = configProperties;
    }

    public ApiResult<CaptchaRespVO> generateCaptcha() {
        // Both providers are optional setter injections. When one is absent, the method returns a
        // failed result instead of throwing.
        if (captchaProvider == null) {
            return ApiResult.fail("验证码服务未启用");
        }
        AbstractCaptcha captchaHu = configProperties.getLogin().getCaptchaHu();
        if (captchaHu != null) {
            return ApiResult.ok(captchaProvider.generate(captchaHu.getCode(), captchaHu.getImageBase64Data()));
        }
        Captcha captcha = configProperties.getLogin().getCaptcha();
        // 算术验证码的结果可能为小数形式
        String text = captcha.text().split("\\.")[0];
        return ApiResult.ok(captchaProvider.generate(text, captcha.toBase64()));
    }

    public ApiResult<String> sendSmsCode(String mobile) {
        if (smsCodeProvider == null) {
            return ApiResult.fail("短信服务未启用");
        }
        try {
            return ApiResult.ok(smsCodeProvider.send(SmsCodeEnum.LOGIN, mobile, null, null));
        } catch (BusinessException e) {
            return ApiResult.fail(e.getMessage());
        }
    }

    public ApiResult<Boolean> verifyCaptcha(String key, String text) {
        if (captchaProvider == null) {
            return ApiResult.fail("验证码服务未启用");
        }
        // Blank input is rejected before Redis is touched, so the stored captcha is not consumed.
        if (!StringUtils.hasText(key) || !StringUtils.hasText(text)) {
            return ApiResult.fail("请输入验证码");
        }
        // A wrong or expired answer yields ok(false). fail is returned only for a disabled service
        // or missing input.
        return ApiResult.ok(captchaProvider.verify(key, text));
    }

    @Autowired(required = false)
    public void setCaptchaProvider(CaptchaProvider captchaProvider) {
        this.captchaProvider = captchaProvider;
    }

    @Autowired(required = false)
    public void setSmsCodeProvider(SmsCodeProvider smsCodeProvider) {
        this.smsCodeProvider = smsCodeProvider;
    }
}
