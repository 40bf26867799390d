/*
 * Request body for editing an existing user chosen by id, covering profile, tenant, enabled flag,
 * roles, data roles and terminals.
 */
package com.dortera.yst.system.param;

import com.dortera.yst.common.constant.Terminal;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * 修改用户参数，为null的属性不修改
 */
@Data
public class SysUserUpdateParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String firstName;
    private String mobile;
    /** 所属租户ID */
    private String tenantId;
    private Boolean enabled;
    private List<Long> roleIds;
    private List<Long> dataRoleIds;
    private Set<Terminal> terminals;
}
