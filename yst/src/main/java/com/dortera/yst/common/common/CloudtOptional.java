/*
 * Serializable holder for a value that may be null, with a plain getter, a presence check and an
 * accessor that throws when the value is absent.
 */
package com.dortera.yst.common.common;

import com.dortera.yst.common.exception.BusinessException;

import java.io.Serializable;

/**
 * 可序列化的Optional，值可为空
 *
 * @param <T> 值类型
 */
public class CloudtOptional<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final T value;

    private CloudtOptional(T value) {
        this.value = value;
    }

    public static <T> CloudtOptional<T> ofNullable(T value) {
        return new CloudtOptional<>(value);
    }

    /**
     * 值，不存在时为null
     */
    public T get() {
        return value;
    }

    public boolean isPresent() {
        return value != null;
    }

    /**
     * A null value becomes a BusinessException with no result code; otherwise the value is
     * returned unchanged.
     */
    public T orElseThrow() {
        if (value == null) {
            throw new BusinessException("数据不存在");
        }
        return value;
    }
}
