/*
 * Built-in user accounts and their login names; GeneralUserDetails compares the current username
 * with ADMIN's name.
 */
package com.dortera.yst.security.common;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 内置用户
 */
@Getter
@AllArgsConstructor
public enum InnerUserEnum {
    /** 系统管理员 */
    ADMIN("admin");

    private final String username;
}
