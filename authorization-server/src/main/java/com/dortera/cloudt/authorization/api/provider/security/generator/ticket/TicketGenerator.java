package com.dortera.cloudt.authorization.api.provider.security.generator.ticket;

import cn.hutool.core.util.IdUtil;

import com.dortera.cloudt.authorization.api.client.tool.RedisHelper;
import com.dortera.cloudt.authorization.api.provider.config.system.Constants;
import com.dortera.yst.system.vo.SysUserDTO;

import java.time.Duration;

/**
 * 单点登录ticket生成器，ticket与用户对应关系存于redis
 */
public class TicketGenerator {

    /**
     * Each ticket is stored as this prefix plus a random UUID without dashes.
     */
    private static final String KEY_PREFIX = Constants.CACHE_KEY_PREFIX + "SSO_TICKET:";

    private final RedisHelper redisHelper;
    private final Duration ttl;

    public TicketGenerator(RedisHelper redisHelper, Duration ttl) {
        this.redisHelper = redisHelper;
        this.ttl = ttl;
    }

    public String generate(SysUserDTO user) {
        String ticket = IdUtil.fastSimpleUUID();
        redisHelper.execute(redisUtils -> {
            // A null ttl stores the ticket with no expiry.
            if (ttl == null) {
                redisUtils.set(KEY_PREFIX + ticket, user);
            } else {
                redisUtils.set(KEY_PREFIX + ticket, user, ttl.toSeconds());
            }
            return null;
        });
        return ticket;
    }

    /**
     * ticket对应的用户，无效返回null
     */
    public SysUserDTO get(String ticket) {
        // Null when the ticket is unknown, expired or removed.
        return (SysUserDTO) redisHelper.execute(redisUtils -> redisUtils.get(KEY_PREFIX + ticket));
    }

    public void remove(String ticket) {
        redisHelper.execute(redisUtils -> {
            redisUtils.del(KEY_PREFIX + ticket);
            return null;
        });
    }
}
