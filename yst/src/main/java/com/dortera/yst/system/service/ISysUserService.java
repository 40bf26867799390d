package com.dortera.yst.system.service;

import com.dortera.yst.system.param.SysUserNewParam;
import com.dortera.yst.system.param.SysUserUpdateParam;

/**
 * 用户服务
 */
public interface ISysUserService {

    /**
     * 新增用户
     *
     * @param param    用户信息
     * @param password 密码（明文，保存时加密）
     * @return 用户ID
     */
    Long create(SysUserNewParam param, String password);

    /**
     * 修改用户
     *
     * @param param 用户信息
     * @return 用户ID
     */
    Long update(SysUserUpdateParam param);

    /**
     * 账号是否已存在
     *
     * @param username  账号
     * @param excludeId 排除的用户ID
     * @return 是否存在
     */
    boolean existsUsername(String username, Long excludeId);

    /**
     * 手机号是否已存在
     *
     * @param mobile    手机号
     * @param excludeId 排除的用户ID
     * @return 是否存在
     */
    boolean existsMobile(String mobile, Long excludeId);
}
