/*
 * Serializable transfer object for a user's employee, organization tree and head-organization
 * data, as returned by the organization remote service.
 */
package com.dortera.yst.supportdomain.provider.org.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 用户的员工及组织信息
 */
@Data
public class OrgUserEmpBuDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long userId;
    private Long empId;
    private String empCodePath;
    private List<Long> childEmpIds;
    private Long empBuTreeId;
    private List<Long> empBuIds;
    private String empBuCodePath;
    private List<Long> childEmpBuIds;
    private String headOuCode;
    private String headOuName;
}
