package com.dortera.cloudt.authorization.api.provider;

import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.security.entity.GeneralUserDetails;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 认证服务
 */
public interface AuthenticationService {


    /**
     * 退出
     */
    ApiResult<String> logout(HttpServletRequest request, HttpServletResponse response);


    /**
     * 查询当前用户
     */
    ApiResult<GeneralUserDetails> currentUser();
}
