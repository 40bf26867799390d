/*
 * Resolves a data role code to its id, giving null when no data role has that code.
 */
package com.dortera.yst.system.service.impl;

import com.dortera.yst.common.base.BaseModel;
import com.dortera.yst.system.service.ISysDataRoleService;
import com.dortera.yst.system.service.repo.SysDataRoleRepo;

import org.springframework.stereotype.Service;

/**
 * 数据角色服务实现
 */
@Service
public class SysDataRoleServiceImpl implements ISysDataRoleService {

    private final SysDataRoleRepo sysDataRoleRepo;

    public SysDataRoleServiceImpl(SysDataRoleRepo sysDataRoleRepo) {
        this.sysDataRoleRepo = sysDataRoleRepo;
    }

    @Override
    public Long getIdByCode(String code) {
        // If several rows share the code, findFirstByCode picks one, so codes need to be unique
        // for a stable answer.
        return sysDataRoleRepo.findFirstByCode(code).map(BaseModel::getId).orElse(null);
    }
}
