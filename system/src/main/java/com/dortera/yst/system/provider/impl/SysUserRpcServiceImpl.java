/*
 * Answers login lookups over Dubbo. Each query finds one user row by a single field through
 * QueryDSL, or by id through the repository. toLoginUser then turns that row into a DTO with role
 * codes, terminals and the stored password, and passes it to every SysUserLoginSpi implementation
 * to extend. A user that is not found still gives a success result whose data is null. The one
 * write, binding a WeChat openid, finds the user by username and saves it.
 */
package com.dortera.yst.system.provider.impl;

import cn.hutool.core.util.NumberUtil;

import com.dortera.cloudt.context.spi.support.ProviderInstanceHolder;
import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.core.annotation.TenantTransaction;
import com.dortera.yst.core.annotation.common.TenantIsolateType;
import com.dortera.yst.system.entity.QSysUserDO;
import com.dortera.yst.system.entity.SysUserDO;
import com.dortera.yst.system.provider.SysUserRpcService;
import com.dortera.yst.system.service.repo.SysRoleRepo;
import com.dortera.yst.system.service.repo.SysUserRepo;
import com.dortera.yst.system.spi.SysUserLoginSpi;
import com.dortera.yst.system.vo.SysRoleVO;
import com.dortera.yst.system.vo.SysUserDTO;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.jpa.impl.JPAQueryFactory;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.util.StringUtils;

/**
 * 用户查询的Dubbo服务：登录时加载用户（含角色、终端、密码），并经SysUserLoginSpi的实现扩展；用户表在默认schema
 */
@DubboService
@TenantTransaction(isolateType = TenantIsolateType.DEFAULT)
public class SysUserRpcServiceImpl implements SysUserRpcService {

    private static final QSysUserDO QDO = QSysUserDO.sysUserDO;

    private final JPAQueryFactory jpaQueryFactory;
    private final SysUserRepo sysUserRepo;
    private final SysRoleRepo sysRoleRepo;

    public SysUserRpcServiceImpl(JPAQueryFactory jpaQueryFactory, SysUserRepo sysUserRepo, SysRoleRepo sysRoleRepo) {
        this.jpaQueryFactory = jpaQueryFactory;
        this.sysUserRepo = sysUserRepo;
        this.sysRoleRepo = sysRoleRepo;
    }

    /**
     * A blank or unmatched username still returns ApiResult.ok with null data, so callers must
     * test the data, not the success flag.
     */
    @Override
    public ApiResult<SysUserDTO> getUserByUsername(String username) {
        return ApiResult.ok(toLoginUser(find(QDO.username, username)));
    }

    @Override
    public ApiResult<SysUserDTO> getUserByMobile(String mobile) {
        return ApiResult.ok(toLoginUser(find(QDO.mobile, mobile)));
    }

    @Override
    public ApiResult<SysUserDTO> getUserByEmail(String email) {
        return ApiResult.ok(toLoginUser(find(QDO.email, email)));
    }

    @Override
    public ApiResult<SysUserDTO> getUserById(String userId) {
        // An id that is not a valid long, such as "abc", gives null data without querying rather
        // than a parse error.
        SysUserDO user = NumberUtil.isLong(userId) ? sysUserRepo.findById(Long.valueOf(userId)).orElse(null) : null;
        return ApiResult.ok(toLoginUser(user));
    }

    @Override
    public ApiResult<SysUserDTO> getUserByAccount(String account) {
        // Tries username, then mobile, then email, and stops at the first hit. If "alice" is one
        // user's username and another user's mobile, the username owner is returned.
        SysUserDO user = find(QDO.username, account);
        if (user == null) user = find(QDO.mobile, account);
        if (user == null) user = find(QDO.email, account);
        return ApiResult.ok(toLoginUser(user));
    }

    @Override
    public ApiResult<SysUserDTO> getUserByWechatOpenid(String openid) {
        return ApiResult.ok(toLoginUser(find(QDO.wechatOpenid, openid)));
    }

    @Override
    public ApiResult<String> updateUserWechatOpenid(String username, String openid) {
        // An unknown username gives a failure result with a message rather than an exception; on
        // success the data is the openid just stored.
        SysUserDO user = find(QDO.username, username);
        if (user == null) {
            return ApiResult.fail("用户不存在");
        }
        user.setWechatOpenid(openid);
        sysUserRepo.save(user);
        return ApiResult.ok(openid);
    }

    private SysUserDO find(StringPath path, String value) {
        // Blank values short-circuit to null with no query. fetchFirst takes the first matching
        // row, so if a column holds duplicate values, only one of those users can ever be found.
        return StringUtils.hasText(value) ? jpaQueryFactory.selectFrom(QDO).where(path.eq(value)).fetchFirst() : null;
    }

    private SysUserDTO toLoginUser(SysUserDO user) {
        if (user == null) {
            return null;
        }
        SysUserDTO dto = new SysUserDTO();
        dto.setId(user.getId());
        dto.setUsername(user.getUsername());
        dto.setPassword(user.getPassword());
        dto.setMobile(user.getMobile());
        dto.setEmail(user.getEmail());
        dto.setEnabled(user.getEnabled());
        // Only the role code is carried. findAllById returns just the roles that exist, so ids of
        // deleted roles silently drop out.
        dto.setRoles(sysRoleRepo.findAllById(user.getRoleIds()).stream().map(role -> {
            SysRoleVO vo = new SysRoleVO();
            vo.setCode(role.getCode());
            return vo;
        }).collect(Collectors.toList()));
        // Copied into a new list, so the DTO does not share the entity's set.
        dto.setTerminals(new ArrayList<>(user.getTerminals()));
        // Runs after all base fields are set, so each SysUserLoginSpi implementation can read or
        // overwrite them in the order they are loaded.
        ProviderInstanceHolder.loadProviderInstances(SysUserLoginSpi.class, false)
                .forEach(spi -> spi.expendLoginUserInfo(dto));
        return dto;
    }
}
