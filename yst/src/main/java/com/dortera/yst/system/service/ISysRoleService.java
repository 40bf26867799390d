package com.dortera.yst.system.service;

/**
 * 角色服务
 */
public interface ISysRoleService {

    /**
     * 根据角色编码获取角色ID
     *
     * @param code 角色编码
     * @return 角色ID，不存在时为null
     */
    Long getIdByCode(String code);
}
