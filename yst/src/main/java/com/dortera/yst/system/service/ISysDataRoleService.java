package com.dortera.yst.system.service;

/**
 * 数据角色服务
 */
public interface ISysDataRoleService {

    /**
     * 根据数据角色编码获取数据角色ID
     *
     * @param code 数据角色编码
     * @return 数据角色ID，不存在时为null
     */
    Long getIdByCode(String code);
}
