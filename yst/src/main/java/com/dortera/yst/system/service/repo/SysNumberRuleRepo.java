package com.dortera.yst.system.service.repo;

import com.dortera.yst.system.service.entity.SysNumberRuleDO;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * 发号器规则
 */
public interface SysNumberRuleRepo extends JpaRepository<SysNumberRuleDO, Long> {
}
