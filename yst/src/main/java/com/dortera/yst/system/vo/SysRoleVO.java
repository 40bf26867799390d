/*
 * Holds only the role code, used in SysUserDTO.roles.
 */
package com.dortera.yst.system.vo;

import lombok.Data;

import java.io.Serializable;

/**
 * 角色
 */
@Data
public class SysRoleVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 角色编码 */
    private String code;
}
