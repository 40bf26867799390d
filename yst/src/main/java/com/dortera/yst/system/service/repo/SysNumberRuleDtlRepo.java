package com.dortera.yst.system.service.repo;

import com.dortera.yst.system.service.entity.SysNumberRuleDtlDO;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * 发号器规则明细
 */
public interface SysNumberRuleDtlRepo extends JpaRepository<SysNumberRuleDtlDO, Long> {
}
