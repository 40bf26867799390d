package com.dortera.yst.common.constant;

/**
 * 登录终端
 */
public enum Terminal {
    /** 管理后台 */
    BACKEND;
}
