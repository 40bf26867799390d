package com.dortera.yst.system.spi;

import com.dortera.yst.system.vo.SysUserDTO;

/**
 * 登录用户信息的扩展（META-INF/services注册）
 */
public interface SysUserLoginSpi {

    /** 服务名称 */
    String getServiceName();

    /**
     * 扩展登录时加载的用户信息
     *
     * @param user 用户信息
     */
    void expendLoginUserInfo(SysUserDTO user);
}
