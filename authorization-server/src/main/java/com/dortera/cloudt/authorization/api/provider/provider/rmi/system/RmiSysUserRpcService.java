/*
 * Wraps the remote system-user service so that each lookup (by username, WeChat openid, mobile,
 * email, id or account) and the openid update forwards its argument unchanged and returns the
 * remote ApiResult as-is. Every call catches any exception, logs a message naming the operation,
 * and rethrows AuthorizationException with the fixed SERVER_ERROR_MSG and the original cause.
 * Callers therefore see one exception type for remote failures, but must still check the ApiResult
 * themselves for business-level outcomes.
 */
package com.dortera.cloudt.authorization.api.provider.provider.rmi.system;

import com.dortera.cloudt.authorization.api.client.common.AuthorizationException;
import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.system.provider.SysUserRpcService;
import com.dortera.yst.system.vo.SysUserDTO;

import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class RmiSysUserRpcService {

    private static final Logger log = LogManager.getLogger(RmiSysUserRpcService.class);

    /**
     * Message given for any remote failure; the specific cause stays in the log and in the
     * exception's cause.
     */
    private static final String SERVER_ERROR_MSG = "系统域异常";

    /**
     * Injected as a Dubbo reference; autowiring is marked not required, so startup does not depend
     * on a local bean of this type.
     */
    @DubboReference
    @Autowired(required = false)
    private SysUserRpcService sysUserRpcService;

    public ApiResult<SysUserDTO> getUserByUsername(String username){
        try {
            return sysUserRpcService.getUserByUsername(username);
        } catch (Exception e) {
            log.error("根据用户名查询用户信息异常", e);
            throw new AuthorizationException(SERVER_ERROR_MSG, e);
        }
    }

    public ApiResult<SysUserDTO> getUserByWechatOpenid(String openid){
        try {
            return sysUserRpcService.getUserByWechatOpenid(openid);
        } catch (Exception e) {
            log.error("根据微信号查询用户信息异常", e);
            throw new AuthorizationException(SERVER_ERROR_MSG, e);
        }
    }


    public ApiResult<SysUserDTO> getUserByMobile(String mobile) {
        try {
            return sysUserRpcService.getUserByMobile(mobile);
        } catch (Exception e) {
            log.error("根据手机号查询用户信息异常", e);
            throw new AuthorizationException(SERVER_ERROR_MSG, e);
        }
    }

    public ApiResult<SysUserDTO> getUserByEmail(String email) {
        try {
            return sysUserRpcService.getUserByEmail(email);
        } catch (Exception e) {
            log.error("根据邮箱查询用户信息异常", e);
            throw new AuthorizationException(SERVER_ERROR_MSG, e);
        }
    }

    public ApiResult<SysUserDTO> getUserById(String userId) {
        try {
            return sysUserRpcService.getUserById(userId);
        } catch (Exception e) {
            log.error("根据用户ID查询用户信息异常", e);
            throw new AuthorizationException(SERVER_ERROR_MSG, e);
        }
    }

    public ApiResult<SysUserDTO> getUserByAccount(String account) {
        try {
            return sysUserRpcService.getUserByAccount(account);
        } catch (Exception e) {
            log.error("根据账号查询用户信息异常", e);
            throw new AuthorizationException(SERVER_ERROR_MSG, e);
        }
    }

    /**
     * Unlike the lookups, this changes remote state by binding the openid to the user named by
     * userName.
     */
    public ApiResult<String> updateUserWechatOpenid(String userName, String openid){
        try {
            return sysUserRpcService.updateUserWechatOpenid(userName, openid);
        } catch (Exception e) {
            log.error("更新用户微信号查询用户信息异常", e);
            throw new AuthorizationException(SERVER_ERROR_MSG, e);
        }
    }
}
