/*
 * Row shape for the paged user list: user fields together with the ou id, code and name, plus
 * buId. It is serializable and gets its accessors from Lombok.
 */
package com.dortera.yst.system.service.vo;

import java.io.Serializable;

import lombok.Data;

/**
 * 用户分页查询结果
 */
@Data
public class SysUserPagingVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String username;
    private String lastName;
    private String firstName;
    private String mobile;
    private String email;
    private Boolean enabled;
    private Long ouId;
    private String ouCode;
    private String ouName;
    private Long buId;
}
