/*
 * Exposes login-support GET endpoints under /oauth/login, handing captcha generation and SMS code
 * sending straight to LoginSupportProvider and returning its ApiResult unchanged.
 */
package com.dortera.cloudt.authorization.api.provider.web.controller;

import com.dortera.cloudt.authorization.api.provider.model.vo.resp.CaptchaRespVO;
import com.dortera.cloudt.authorization.api.provider.provider.LoginSupportProvider;
import com.dortera.yst.common.base.ApiResult;

import javax.validation.constraints.NotBlank;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * <p>
 *   登录支持
 * </p>
 *
 */

@ResponseBody
@RequestMapping("/oauth/login")
@Validated
public class LoginSupportController {

    /**
     * The only collaborator, set once through the constructor and shared by both endpoints.
     */
    private final LoginSupportProvider loginSupportProvider;

    public LoginSupportController(LoginSupportProvider loginSupportProvider) {
        this.loginSupportProvider = loginSupportProvider;
    }

    @GetMapping("/captcha")
    public ApiResult<CaptchaRespVO> getCaptcha() {
        // Takes no input; the provider builds the captcha and its result wrapper.
        return loginSupportProvider.generateCaptcha();
    }

    @GetMapping("/captcha/sms")
    public ApiResult<String> getCaptchaSms(@RequestParam("mobile") @NotBlank(message = "手机号为空") String mobile) {
        // Class-level @Validated turns on the @NotBlank check, so a null, empty or whitespace-only
        // mobile is rejected with the given message and never reaches sendSmsCode.
        return loginSupportProvider.sendSmsCode(mobile);
    }
}
