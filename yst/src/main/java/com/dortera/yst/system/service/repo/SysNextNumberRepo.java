package com.dortera.yst.system.service.repo;

import com.dortera.yst.system.service.entity.SysNextNumberDO;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * 下一编号
 */
public interface SysNextNumberRepo extends JpaRepository<SysNextNumberDO, Long> {
}
