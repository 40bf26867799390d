package com.dortera.cloudt.context.util;

import java.util.List;
import java.util.function.Consumer;

/**
 * 集合工具
 */
public class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * 将集合按大小分段处理
     *
     * @param list     集合
     * @param size     每段大小
     * @param consumer 每段的处理
     */
    public static <T> void split(List<T> list, int size, Consumer<List<T>> consumer) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // size must be greater than zero, since 0 never advances. Example: 5 items with size 2
        // give [0,2), [2,4) and [4,5). Each segment is a subList view of the list.
        for (int i = 0; i < list.size(); i += size) {
            consumer.accept(list.subList(i, Math.min(i + size, list.size())));
        }
    }
}
