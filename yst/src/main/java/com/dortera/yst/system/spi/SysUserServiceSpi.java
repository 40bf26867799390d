package com.dortera.yst.system.spi;

import com.dortera.yst.system.param.SysUserNewParam;

/**
 * 用户维护的前后置处理（META-INF/services注册）
 */
public interface SysUserServiceSpi {

    /** 服务名称 */
    String getServiceName();

    /** 新增用户前，可抛出异常阻止新增 */
    void beforeUserAdd(SysUserNewParam userNewParam);

    /** 新增用户后 */
    void afterUserAdd(SysUserNewParam userNewParam, Long sysUserId);

    /** 修改用户后 */
    void afterUserUpdate(Long sysUserId);

    /** 删除用户后 */
    void afterUserDelete(Long sysUserId);
}
