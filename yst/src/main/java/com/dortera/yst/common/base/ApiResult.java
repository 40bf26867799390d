/*
 * Uniform response wrapper built only through static factories. The ok methods carry data with the
 * SUCCESS code and message, while the fail methods carry a code plus either a message or data.
 * success is derived from the code, never set separately by a factory.
 */
package com.dortera.yst.common.base;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 接口统一返回结果
 *
 * @param <T> 数据类型
 */
@Data
@NoArgsConstructor
public class ApiResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 结果码 */
    private int code;
    /** 是否成功 */
    private boolean success;
    /** 提示信息 */
    private String msg;
    /** 数据 */
    private T data;

    private ApiResult(ApiCode apiCode, String msg, T data) {
        this.code = apiCode.getCode();
        // success is true only for ApiCode.SUCCESS, whichever factory builds the result.
        this.success = apiCode == ApiCode.SUCCESS;
        this.msg = msg;
        this.data = data;
    }

    public static <T> ApiResult<T> ok() {
        return ok(null);
    }

    public static <T> ApiResult<T> ok(T data) {
        return new ApiResult<>(ApiCode.SUCCESS, ApiCode.SUCCESS.getMsg(), data);
    }

    public static <T> ApiResult<T> fail(String msg) {
        return fail(ApiCode.FAIL, msg);
    }

    public static <T> ApiResult<T> fail(ApiCode apiCode) {
        return fail(apiCode, apiCode.getMsg());
    }

    public static <T> ApiResult<T> fail(ApiCode apiCode, String msg) {
        return new ApiResult<>(apiCode, msg, null);
    }

    /**
     * 失败，附带数据
     */
    public static <T> ApiResult<T> fail(ApiCode apiCode, T data) {
        // A String argument binds to fail(ApiCode, String) instead, so string data lands in msg
        // unless it is cast to another type.
        return new ApiResult<>(apiCode, apiCode.getMsg(), data);
    }
}
