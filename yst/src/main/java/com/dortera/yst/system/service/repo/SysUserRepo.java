package com.dortera.yst.system.service.repo;

import com.dortera.yst.system.entity.SysUserDO;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * 用户
 */
public interface SysUserRepo extends JpaRepository<SysUserDO, Long> {
}
