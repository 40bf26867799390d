/*
 * Builds a cache key by joining the given strings with colons, so "user", "42" gives "user:42".
 */
package com.dortera.cloudt.context.util;

import org.springframework.lang.NonNull;

public class CacheUtil {

    private CacheUtil() {
    }

    public static String generateKeyForMethod(@NonNull String... params) {
        return String.join(":", params);
    }

}
