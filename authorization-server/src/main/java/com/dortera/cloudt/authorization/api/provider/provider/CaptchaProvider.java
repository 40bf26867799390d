package com.dortera.cloudt.authorization.api.provider.provider;

import cn.hutool.core.util.IdUtil;

import com.dortera.cloudt.authorization.api.client.tool.RedisHelper;
import com.dortera.cloudt.authorization.api.provider.config.system.CaptchaEnum;
import com.dortera.cloudt.authorization.api.provider.config.system.Constants;
import com.dortera.cloudt.authorization.api.provider.model.vo.resp.CaptchaRespVO;
import com.dortera.yst.common.exception.BusinessException;

import java.time.Duration;

/**
 * 图形验证码的存储与校验（redis，一次有效）
 */
public class CaptchaProvider {

    /**
     * A captcha expires two minutes after generation. This is separate from the SMS code ttl.
     */
    private static final Duration TTL = Duration.ofMinutes(2);

    private final RedisHelper redisHelper;

    public CaptchaProvider(RedisHelper redisHelper) {
        this.redisHelper = redisHelper;
    }

    /**
     * The answer is stored under a random uuid. Only the image and the uuid go back to the client,
     * never the answer.
     */
    public CaptchaRespVO generate(String text, String img) {
        String uuid = IdUtil.fastSimpleUUID();
        try {
            redisHelper.execute(redisUtils -> {
                redisUtils.set(buildCacheKey(uuid), text, TTL.toSeconds());
                return null;
            });
        } catch (Exception e) {
            // A Redis failure is reported as a BusinessException, and the original cause is not
            // attached.
            throw new BusinessException("生成验证码失败，redis服务异常");
        }
        CaptchaRespVO respVO = new CaptchaRespVO();
        respVO.setImg(img);
        respVO.setUuid(uuid);
        return respVO;
    }

    public boolean verify(String uuid, String text) {
        String key = buildCacheKey(uuid);
        try {
            return redisHelper.execute(redisUtils -> {
                // getAndDel makes every captcha single-use. Any attempt, right or wrong, consumes
                // it, and the comparison ignores case.
                Object theText = redisUtils.getAndDel(key);
                return theText != null && text.equalsIgnoreCase(theText.toString());
            });
        } catch (Exception e) {
            throw new BusinessException("验证码校验失败");
        }
    }

    private String buildCacheKey(String uuid) {
        // The key has the form prefix + "CAPTCHA:" + LOGIN + ":" + uuid.
        return Constants.CACHE_KEY_PREFIX + "CAPTCHA:" + CaptchaEnum.LOGIN + ":" + uuid;
    }
}
