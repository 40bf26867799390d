/*
 * Resolves a role code to its id, giving null when no role has that code.
 */
package com.dortera.yst.system.service.impl;

import com.dortera.yst.common.base.BaseModel;
import com.dortera.yst.system.service.ISysRoleService;
import com.dortera.yst.system.service.repo.SysRoleRepo;

import org.springframework.stereotype.Service;

/**
 * 角色服务实现
 */
@Service
public class SysRoleServiceImpl implements ISysRoleService {

    private final SysRoleRepo sysRoleRepo;

    public SysRoleServiceImpl(SysRoleRepo sysRoleRepo) {
        this.sysRoleRepo = sysRoleRepo;
    }

    @Override
    public Long getIdByCode(String code) {
        // If several roles share the code, findFirstByCode picks one, so codes should be unique.
        return sysRoleRepo.findFirstByCode(code).map(BaseModel::getId).orElse(null);
    }
}
