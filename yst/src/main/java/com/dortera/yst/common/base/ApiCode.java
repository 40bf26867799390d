/*
 * Result codes with default messages; ApiResult copies the code, and only SUCCESS marks a result
 * successful.
 */
package com.dortera.yst.common.base;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 接口结果码
 */
@Getter
@AllArgsConstructor
public enum ApiCode {
    /** 成功 */
    SUCCESS(200, "操作成功"),
    /** 失败 */
    FAIL(400, "操作失败"),
    /** 未认证 */
    UNAUTHORIZED(401, "未认证或身份认证已过期，请重新登录"),
    /** 系统异常 */
    SYSTEM_EXCEPTION(500, "系统异常");

    private final int code;
    private final String msg;
}
