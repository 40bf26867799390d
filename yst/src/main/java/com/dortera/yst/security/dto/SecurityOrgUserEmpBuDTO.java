/*
 * Serializable carrier of the logged-in user's employee and organization data, held by
 * GeneralUserDetails, including lists of subordinate employee and organization ids and the
 * top-level organization.
 */
package com.dortera.yst.security.dto;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 登录用户的员工及组织信息
 */
@Data
public class SecurityOrgUserEmpBuDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 用户ID */
    private Long userId;
    /** 员工ID */
    private Long empId;
    /** 员工编码路径 */
    private String empCodePath;
    /** 下级员工ID */
    private List<Long> childEmpIds;
    /** 员工组织树ID */
    private Long empBuTreeId;
    /** 员工所属组织ID */
    private List<Long> empBuIds;
    /** 员工组织编码路径 */
    private String empBuCodePath;
    /** 下级组织ID */
    private List<Long> childEmpBuIds;
    /** 顶级组织编码 */
    private String topBuCode;
    /** 顶级组织名称 */
    private String topBuName;
}
