package com.dortera.cloudt.authorization.api.provider.web.controller;

import com.dortera.cloudt.authorization.api.provider.provider.user.UserDetailManager;
import com.dortera.cloudt.authorization.api.provider.security.generator.ticket.TicketGenerator;
import com.dortera.cloudt.authorization.sdk.common.SdkConstants;
import com.dortera.cloudt.authorization.sdk.common.SdkUriConstants;
import com.dortera.cloudt.authorization.sdk.common.SsoAccountType;
import com.dortera.cloudt.authorization.sdk.model.UserInfoDTO;
import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.security.entity.GeneralUserDetails;
import com.dortera.yst.system.vo.SysUserDTO;

import org.springframework.beans.BeanUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 单点登录SDK调用的服务端接口（SdkUriConstants）
 */
@ResponseBody
@RequestMapping
public class SsoController {

    private final TicketGenerator ticketGenerator;
    private final UserDetailManager userDetailManager;

    public SsoController(TicketGenerator ticketGenerator, UserDetailManager userDetailManager) {
        this.ticketGenerator = ticketGenerator;
        this.userDetailManager = userDetailManager;
    }

    @PostMapping(SdkUriConstants.SSO_TICKET_TO_USER_INFO)
    public ApiResult<UserInfoDTO> userInfo(@RequestParam(SdkConstants.PARAM_SSO_TICKET) String ticket) {
        // A null user means the ticket is unknown or expired. This is answered as a fail result,
        // not an exception.
        SysUserDTO user = ticketGenerator.get(ticket);
        if (user == null) {
            return ApiResult.fail("ticket无效或已过期");
        }
        UserInfoDTO userInfo = new UserInfoDTO();
        // copyProperties copies only same-named properties. SysUserDTO fields absent from
        // UserInfoDTO are not sent back.
        BeanUtils.copyProperties(user, userInfo);
        return ApiResult.ok(userInfo);
    }

    /** 为指定用户创建票据（非单点登录服务端的认证服务登录时调用） */
    @PostMapping(SdkUriConstants.SSO_TICKET_GENERATE)
    public ApiResult<String> ticket(@RequestParam(SdkConstants.PARAM_SSO_ACCOUNT) String account,
                                    @RequestParam(SdkConstants.PARAM_SSO_ACCOUNT_TYPE) SsoAccountType accountType) {
        GeneralUserDetails user;
        // USER_ID, EMAIL and MOBILE each use their own loader. Every other account type is looked
        // up as a username.
        switch (accountType) {
            case USER_ID: user = userDetailManager.loadUserById(account); break;
            case EMAIL: user = userDetailManager.loadUserByEmail(account); break;
            case MOBILE: user = userDetailManager.loadUserByMobile(account); break;
            default: user = userDetailManager.loadUserByUsername(account);
        }
        return ApiResult.ok(ticketGenerator.generate(user.getUser()));
    }

    @PostMapping(SdkUriConstants.SSO_TICKET_REVOKE)
    public ApiResult<Object> revoke(@RequestParam(SdkConstants.PARAM_SSO_TICKET) String ticket) {
        // The result is ok once remove returns.
        ticketGenerator.remove(ticket);
        return ApiResult.ok();
    }
}
