/*
 * Base for paged query parameters: it holds a 1-based page number, a page size and a keyword, and
 * turns them into a Spring Data page request.
 */
package com.dortera.yst.common.base.param;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import lombok.Data;

import org.springframework.data.domain.PageRequest;

/**
 * 分页查询参数基类
 */
@Data
public abstract class AbstractOrderQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 当前页码，从1开始 */
    private int current = 1;
    /** 每页条数 */
    private int size = 10;
    /** 关键字 */
    private String keyword;

    /**
     * Converts to Spring's 0-based page and clamps bad input: current=3, size=10 gives page 2;
     * current=0, size=0 gives page 0, size 1. It is kept out of JSON.
     */
    @JsonIgnore
    public PageRequest getPageRequest() {
        return PageRequest.of(Math.max(current, 1) - 1, Math.max(size, 1));
    }
}
