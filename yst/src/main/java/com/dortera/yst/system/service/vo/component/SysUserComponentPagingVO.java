/*
 * Row shape for the paged user-picker component. It has the user id, name, mobile and email, with
 * no organization fields.
 */
package com.dortera.yst.system.service.vo.component;

import java.io.Serializable;

import lombok.Data;

/**
 * 用户选择组件的分页查询结果
 */
@Data
public class SysUserComponentPagingVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String username;
    private String lastName;
    private String firstName;
    private String mobile;
    private String email;
}
