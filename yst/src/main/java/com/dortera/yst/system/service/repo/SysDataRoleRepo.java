/*
 * Spring Data repository for data roles, adding a lookup by code to the inherited CRUD methods.
 */
package com.dortera.yst.system.service.repo;

import com.dortera.yst.system.entity.SysDataRoleDO;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * 数据角色
 */
public interface SysDataRoleRepo extends JpaRepository<SysDataRoleDO, Long> {

    /**
     * Returns an empty Optional when no row has the code.
     */
    Optional<SysDataRoleDO> findFirstByCode(String code);
}
