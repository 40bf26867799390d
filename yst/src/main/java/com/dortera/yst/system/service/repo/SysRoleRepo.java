/*
 * Spring Data repository for roles, with a lookup by role code.
 */
package com.dortera.yst.system.service.repo;

import com.dortera.yst.system.entity.SysRoleDO;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * 角色
 */
public interface SysRoleRepo extends JpaRepository<SysRoleDO, Long> {

    /**
     * Returns an empty Optional when no role has the code.
     */
    Optional<SysRoleDO> findFirstByCode(String code);
}
