package com.dortera.cloudt.context.id.provider.uidgenerator.exception;

/**
 * uid生成异常
 */
public class UidGenerateException extends RuntimeException {

    /**
     * Unchecked. Thrown when the seconds since epoch no longer fit in timeBits.
     */
    private static final long serialVersionUID = 1L;

    public UidGenerateException(String message) {
        super(message);
    }
}
