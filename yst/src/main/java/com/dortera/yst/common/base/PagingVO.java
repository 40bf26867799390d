/*
 * One page of query results with the overall total count beside it.
 */
package com.dortera.yst.common.base;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分页查询结果
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PagingVO<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 总记录数 */
    private long total;
    /** 当前页数据 */
    private List<T> records;

    /**
     * A null or empty records list counts as empty whatever total holds, so a later page past the
     * end reports empty.
     */
    public boolean isEmpty() {
        return records == null || records.isEmpty();
    }
}
