package com.dortera.cloudt.authorization.api.client.config.support;

import com.dortera.yst.common.util.RedisUtils;
import com.dortera.yst.security.entity.GeneralUserDetails;

import java.time.Duration;

/**
 * 基于redis的认证缓存，授权服务登录、当前用户获取及令牌续期共用
 */
public class RedisAuthenticationCache implements AuthenticationCache {

    /**
     * Key layout shared with the authorization server. Both sides must use the same prefix to see
     * the same logins.
     */
    private static final String KEY_PREFIX = "yst_authorization:token:";

    private final RedisUtils redisUtils;

    public RedisAuthenticationCache(RedisUtils redisUtils) {
        this.redisUtils = redisUtils;
    }

    @Override
    public void setUserDetail(String token, GeneralUserDetails userDetails, Duration ttl) {
        // ttl为空则不过期
        redisUtils.set(KEY_PREFIX + token, userDetails, ttl == null ? 0 : Math.max(ttl.toSeconds(), 1));
    }

    @Override
    public GeneralUserDetails getUserDetail(String token) {
        return (GeneralUserDetails) redisUtils.get(KEY_PREFIX + token);
    }

    @Override
    public void removeUserDetail(String token) {
        redisUtils.del(KEY_PREFIX + token);
    }
}
