/*
 * Unchecked business error that carries a message and, optionally, an ApiCode result code.
 */
package com.dortera.yst.common.exception;

import com.dortera.yst.common.base.ApiCode;

/**
 * 业务异常
 */
public class BusinessException extends RuntimeException {

    /** 结果码，可为空 */
    private ApiCode code;

    public BusinessException(String message) {
        super(message);
    }

    public BusinessException(String message, Throwable cause) {
        super(message, cause);
    }

    public BusinessException(ApiCode code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Null unless the exception was built with the ApiCode constructor; the other two constructors
     * leave it unset.
     */
    public ApiCode getCode() {
        return code;
    }
}
