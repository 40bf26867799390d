/*
 * Reads one annotation from a class, returning the first when several are present and null when
 * there are none.
 */
package com.dortera.cloudt.context.spi.support;

import java.lang.annotation.Annotation;

class SpiUtil {

    private SpiUtil() {
    }

    /**
     * 获取类上的第一个指定注解，不存在则返回null
     */
    public static <S extends Annotation> S obtainAnnotationSingle(final Class<?> clazz,
                                                                  final Class<S> annotation) {
        S[] anno = clazz.getAnnotationsByType(annotation);
        return anno.length > 0 ? anno[0] : null;
    }

}
