/*
 * User record carrying login data: username, password, mobile, email and the enabled flag. It also
 * holds the role codes, the terminals the user may sign in from, all tenants of the user, and the
 * current tenant in sysTenantVO. Lombok supplies the accessors, equals and toString.
 */
package com.dortera.yst.system.vo;

import com.dortera.yst.common.constant.Terminal;
import com.dortera.yst.system.dto.SysTenantDTO;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 系统用户
 */
@Data
public class SysUserDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 用户ID */
    private Long id;
    /** 用户名 */
    private String username;
    /** 密码 */
    private String password;
    /** 手机号 */
    private String mobile;
    /** 邮箱 */
    private String email;
    /** 是否启用 */
    private Boolean enabled;
    /** 角色 */
    private List<SysRoleVO> roles;
    /** 可登录的终端 */
    private List<Terminal> terminals;
    /** 所属租户 */
    private List<SysTenantDTO> sysTenantDTOList;
    /** 当前租户 */
    private SysTenantDTO sysTenantVO;
}
