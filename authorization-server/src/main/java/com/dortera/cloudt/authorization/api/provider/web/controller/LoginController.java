package com.dortera.cloudt.authorization.api.provider.web.controller;

import com.dortera.cloudt.authorization.api.provider.AuthenticationService;
import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.security.entity.GeneralUserDetails;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 登录用户：退出、当前用户
 */
@ResponseBody
@RequestMapping("/oauth")
public class LoginController {

    /**
     * All behaviour lives in AuthenticationService. This class only maps the paths under /oauth to
     * it.
     */
    private final AuthenticationService authenticationService;

    public LoginController(AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    /**
     * The request and response are handed over unchanged, so the service can read and write them
     * directly.
     */
    @PostMapping("/logout")
    public ApiResult<String> logout(HttpServletRequest request, HttpServletResponse response) {
        return authenticationService.logout(request, response);
    }

    @GetMapping("/user")
    public ApiResult<GeneralUserDetails> currentUser() {
        return authenticationService.currentUser();
    }
}
