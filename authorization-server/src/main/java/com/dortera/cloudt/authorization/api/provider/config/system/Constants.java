/*
 * Cache key prefixes; the user authorization prefix nests under the shared root prefix.
 */
package com.dortera.cloudt.authorization.api.provider.config.system;

public interface Constants {

    String CACHE_KEY_PREFIX = "yst_authorization:";

    /**
     * 用户相关相关key
     */
    String CACHE_USER_AUTHORIZATION_KEY_PREFIX = CACHE_KEY_PREFIX+"authorization:";

}
