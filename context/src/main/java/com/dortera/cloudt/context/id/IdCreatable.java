package com.dortera.cloudt.context.id;

import java.io.Serializable;

/**
 * ID创建接口
 *
 */
public interface IdCreatable<T extends Serializable> {

    /**
     * 生成ID
     *
     * @return id
     */
    T create();
}
