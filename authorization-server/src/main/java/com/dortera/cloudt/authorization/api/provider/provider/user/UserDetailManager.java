/*
 * Looks up a user record through the system-user RPC service by one of several keys, rejects
 * missing or disabled accounts, attaches optional employee and business-unit data, and returns a
 * GeneralUserDetails; no password is checked here. Each public loader hands a lookup lambda to
 * loadUser, except the WeChat loader, which repeats the same steps itself so it can throw a
 * different exception. Both paths run in the same order: lookup, status check, employee lookup,
 * then role-code prefixing in wrapUserDetail. The login requiredSupportEmployee setting decides
 * whether a failed employee lookup aborts login or is ignored.
 */
package com.dortera.cloudt.authorization.api.provider.provider.user;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.BooleanUtil;

import com.dortera.cloudt.authorization.api.client.common.AuthorizationException;
import com.dortera.cloudt.authorization.api.client.config.AuthorizationProperties;
import com.dortera.cloudt.authorization.api.provider.config.system.ConfigProperties;
import com.dortera.cloudt.authorization.api.provider.provider.rmi.support.RmiOrgUserEmpBuRpcService;
import com.dortera.cloudt.authorization.api.provider.provider.rmi.system.RmiSysUserRpcService;
import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.security.dto.SecurityOrgUserEmpBuDTO;
import com.dortera.yst.security.entity.GeneralUserDetails;
import com.dortera.yst.supportdomain.provider.org.dto.OrgUserEmpBuDTO;
import com.dortera.yst.system.vo.SysRoleVO;
import com.dortera.yst.system.vo.SysUserDTO;

import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * 根据条件获取用户详细信息
 * 该对象不会做密码验证。
 * @see com.dortera.cloudt.authorization.api.provider.security.AuthenticationCheckService
 */
public class UserDetailManager {

    private static final Logger log = LogManager.getLogger(UserDetailManager.class);


    private final AuthorizationProperties authorizationProperties;
    private final ConfigProperties configProperties;
    private final RmiSysUserRpcService rmiSysUserRpcService;
    /**
     * Set through the optional setter rather than the constructor, so it stays null when no such
     * bean exists; findUserEmpBuInfo then fails on the call and ends up in its catch branch.
     */
    private RmiOrgUserEmpBuRpcService rmiOrgUserEmpBuRpcService;


    public UserDetailManager(AuthorizationProperties authorizationProperties, ConfigProperties configProperties,
                             RmiSysUserRpcService rmiSysUserRpcService){
        this.authorizationProperties = authorizationProperties;
        this.configProperties = configProperties;

        this.rmiSysUserRpcService = rmiSysUserRpcService;
    }



    /**
     * 根据用户名获取用户详情
     *
     * @param username 用户名
     * @return 获取到的用户详情
     * @throws org.springframework.security.core.AuthenticationException 异常
     */
    public GeneralUserDetails loadUserByUsername(String username){
        // The RPC only runs when loadUser invokes the supplier, and a missing user raises
        // UsernameNotFoundException with this text.
        return loadUser(() -> rmiSysUserRpcService.getUserByUsername(username).getData(), "账号或密码错误");
    }

    /**
     * 根据手机号获取用户详情信息
     *
     * @param mobile 手机号
     * @return 获取到的用户详情
     * @throws org.springframework.security.core.AuthenticationException 异常
     */
    public GeneralUserDetails loadUserByMobile(String mobile){
        return loadUser(() -> rmiSysUserRpcService.getUserByMobile(mobile).getData(), "手机号或密码错误");
    }

    /**
     * 根据邮箱获取用户详情信息
     *
     * @param email 邮箱
     * @return 获取到的用户详情
     * @throws org.springframework.security.core.AuthenticationException 异常
     */
    public GeneralUserDetails loadUserByEmail(String email){
        return loadUser(() -> rmiSysUserRpcService.getUserByEmail(email).getData(), "邮箱或密码错误");
    }

    /**
     * 根据用户id获取用户详情信息
     *
     * @param userId 用户id
     * @return 获取到的用户详情
     * @throws org.springframework.security.core.AuthenticationException 异常
     */
    public GeneralUserDetails loadUserById(String userId){
        // Unlike the credential lookups, this message states plainly that the user does not exist.
        return loadUser(() -> rmiSysUserRpcService.getUserById(userId).getData(), "用户不存在");
    }

    /**
     * 根据账号获取用户详情信息
     *
     * @param account 账号
     * @return 获取到的用户详情
     * @throws org.springframework.security.core.AuthenticationException 异常
     */
    public GeneralUserDetails loadUserByAccount(String account){
        return loadUser(() -> rmiSysUserRpcService.getUserByAccount(account).getData(), "账号或密码错误");
    }

    /**
     * 根据微信openId获取用户信息。
     *
     * @param wechatOpenid 微信用户的openid
     * @return 获取到的用户信息
     * @throws org.springframework.security.core.AuthenticationException 异常
     */
    public GeneralUserDetails loadUserByWechatOpenid(String wechatOpenid){
        SysUserDTO user = rmiSysUserRpcService.getUserByWechatOpenid(wechatOpenid).getData();
        // Follows the loadUser steps inline but throws AuthorizationException rather than
        // UsernameNotFoundException when no user is bound to the openid.
        if (user == null) {
            throw new AuthorizationException("微信号暂未绑定用户");
        }
        checkSysUserStatus(user);
        SecurityOrgUserEmpBuDTO empBu = findUserEmpBuInfo(user.getId());
        return wrapUserDetail(user, empBu);
    }

    /**
     * Optional injection, so without a matching bean the field keeps its null value.
     */
    @Autowired(required = false)
    public void setRmiOrgUserEmpBuRpcService(RmiOrgUserEmpBuRpcService rmiOrgUserEmpBuRpcService) {
        this.rmiOrgUserEmpBuRpcService = rmiOrgUserEmpBuRpcService;
    }

    /**
     * 通用的内部用户加载方法，真正的用户详情加载实现为通过用户的外键查询用户（userDTOSupplier）
     *
     * @param userDTOSupplier 获取用户dto的调用链
     * @param userNotExistsTip 用户不存在时的提示
     * @return 获取到的用户详情
     */
    private GeneralUserDetails loadUser(Supplier<SysUserDTO> userDTOSupplier, String userNotExistsTip) {
        SysUserDTO user = userDTOSupplier.get();
        if (user == null) {
            throw new UsernameNotFoundException(userNotExistsTip);
        }
        // Disabled accounts are rejected before the employee RPC, so no remote call is made for
        // them.
        checkSysUserStatus(user);

        SecurityOrgUserEmpBuDTO empBu = findUserEmpBuInfo(user.getId());
        return wrapUserDetail(user, empBu);
    }

    private void checkSysUserStatus(SysUserDTO user) {
        // BooleanUtil.isTrue treats null as false, so an account with no enabled flag counts as
        // disabled.
        if (!BooleanUtil.isTrue(user.getEnabled())) {
            throw new DisabledException("账号已禁用");
        }
    }

    /**
     * 包装用户详情为认证中心需要的信息对象
     *
     * @param user 用户dto
     * @param empBu 用户员工信息
     * @return 用户详情
     */
    private GeneralUserDetails wrapUserDetail(SysUserDTO user, SecurityOrgUserEmpBuDTO empBu) {
        // Role codes are rewritten in place on the DTO's roles. With a prefix of ROLE_, code ADMIN
        // becomes ROLE_ADMIN, while ROLE_ADMIN and null codes stay as they are, so running this
        // twice does not double the prefix.
        if (CollUtil.isNotEmpty(user.getRoles())) {
            for (SysRoleVO role : user.getRoles()) {
                if (role.getCode() != null && !role.getCode().startsWith(authorizationProperties.getRolePrefix())) {
                    role.setCode(authorizationProperties.getRolePrefix() + role.getCode());
                }
            }
        }

        return new GeneralUserDetails(user).setSecurityOrgUserEmpBuDTO(empBu);
    }

    private SecurityOrgUserEmpBuDTO findUserEmpBuInfo(Long sysUserId) {
        // When true, any failure to get employee data aborts authentication; when false, the user
        // is returned with a null empBu.
        boolean requiredSupportEmployee = configProperties.getLogin().getRequiredSupportEmployee();

        ApiResult<OrgUserEmpBuDTO> queryResult = null;
        try {
            queryResult = rmiOrgUserEmpBuRpcService.findUserEmpBuInfoByUserId(sysUserId);
        } catch (Exception e) {
            // Any exception, including the one thrown when the optional service is null, is
            // wrapped in RuntimeException only when employee data is required.
            if (requiredSupportEmployee) {
                throw new RuntimeException(e);
            } else {
                return null;
            }
        }
        // A null or unsuccessful ApiResult becomes AuthenticationServiceException when required;
        // otherwise it yields null.
        if (queryResult == null || !queryResult.isSuccess()) {
            if (requiredSupportEmployee) {
                throw new AuthenticationServiceException("查询员工信息失败，请稍后再试");
            }
            return null;
        }
        SecurityOrgUserEmpBuDTO empBu = new SecurityOrgUserEmpBuDTO();
        OrgUserEmpBuDTO userEmpBuDTO = queryResult.getData();

        // 尝试组装用户员工信息
        empBu.setUserId(sysUserId);

        // A successful call with no data still yields an object holding only the system user id,
        // unlike the failure paths, which return null.
        if (userEmpBuDTO == null) {
            return empBu;
        }

        // Overwrites the id set above with the one from the employee record.
        empBu.setUserId(userEmpBuDTO.getUserId());
        empBu.setEmpId(userEmpBuDTO.getEmpId());
        empBu.setEmpCodePath(userEmpBuDTO.getEmpCodePath());
        empBu.setChildEmpIds(userEmpBuDTO.getChildEmpIds());
        empBu.setEmpBuTreeId(userEmpBuDTO.getEmpBuTreeId());
        empBu.setEmpBuIds(userEmpBuDTO.getEmpBuIds());
        empBu.setEmpBuCodePath(userEmpBuDTO.getEmpBuCodePath());
        empBu.setChildEmpBuIds(userEmpBuDTO.getChildEmpBuIds());
        // The head organization unit code and name fill the top business unit fields.
        empBu.setTopBuCode(userEmpBuDTO.getHeadOuCode());
        empBu.setTopBuName(userEmpBuDTO.getHeadOuName());
        return empBu;
    }
}
