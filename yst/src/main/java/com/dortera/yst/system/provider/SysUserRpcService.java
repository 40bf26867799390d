/*
 * Remote user lookups by username, mobile, email, id, account or WeChat openid, each wrapped in an
 * ApiResult, plus binding an openid to a username.
 */
package com.dortera.yst.system.provider;

import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.system.vo.SysUserDTO;

/**
 * 用户查询（Dubbo服务，认证中心登录时加载用户），未找到用户时data为null
 */
public interface SysUserRpcService {

    ApiResult<SysUserDTO> getUserByUsername(String username);

    ApiResult<SysUserDTO> getUserByMobile(String mobile);

    ApiResult<SysUserDTO> getUserByEmail(String email);

    ApiResult<SysUserDTO> getUserById(String userId);

    /** 根据账号：依次匹配用户名、手机号、邮箱 */
    ApiResult<SysUserDTO> getUserByAccount(String account);

    ApiResult<SysUserDTO> getUserByWechatOpenid(String openid);

    /** 绑定用户的微信openid */
    ApiResult<String> updateUserWechatOpenid(String username, String openid);
}
