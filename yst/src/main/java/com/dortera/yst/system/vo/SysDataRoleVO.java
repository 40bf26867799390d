/*
 * Serializable marker type for data-role data carried with user information. It declares no
 * fields.
 */
package com.dortera.yst.system.vo;

import java.io.Serializable;

/**
 * 用户信息中携带的系统域数据（认证中心只需其类型）
 */
public class SysDataRoleVO implements Serializable {
    private static final long serialVersionUID = 1L;
}
