/*
 * Request body for creating a user: login name, profile, enabled flag, source, role and data-role
 * ids, allowed terminals and owning tenant.
 */
package com.dortera.yst.system.param;

import com.dortera.yst.common.constant.Terminal;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * 新增用户参数
 */
@Data
public class SysUserNewParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 登录账号 */
    private String username;
    private String firstName;
    private String mobile;
    private Boolean enabled;
    /** 用户来源 */
    private String sourceType;
    private List<Long> roleIds;
    private List<Long> dataRoleIds;
    /** 可登录的终端 */
    private Set<Terminal> terminals;
    /** 所属租户ID */
    private Long tenantId;
}
