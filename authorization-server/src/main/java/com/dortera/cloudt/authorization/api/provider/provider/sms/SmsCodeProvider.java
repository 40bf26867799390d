/*
 * Issues and checks one-time SMS verification codes kept in Redis under a key built from the code
 * type and the mobile number. send refuses while a code for that key still exists, then generates
 * or accepts a code and stores it with the configured time-to-live. It hands the message to the
 * messenger Dubbo service and removes the stored code again if delivery fails. verify compares a
 * submitted code with the stored one and deletes it on a match. In test mode no SMS is sent and
 * send returns the code instead of null.
 */
package com.dortera.cloudt.authorization.api.provider.provider.sms;

import cn.hutool.core.util.RandomUtil;

import com.dortera.cloudt.authorization.api.client.tool.RedisHelper;
import com.dortera.cloudt.authorization.api.provider.config.system.ConfigProperties;
import com.dortera.cloudt.authorization.api.provider.config.system.SmsCodeEnum;
import com.dortera.cloudt.authorization.api.provider.provider.rmi.messenger.RmiMsgCarrierDubboService;
import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.common.exception.BusinessException;
import com.dortera.yst.coord.messenger.sender.provider.param.GeneralDubboCarrier;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class SmsCodeProvider {

    private static final Logger log = LogManager.getLogger(SmsCodeProvider.class);

    private final RedisHelper redisHelper;

    private final ConfigProperties configProperties;

    private final RmiMsgCarrierDubboService rmiMsgCarrierDubboService;

    public SmsCodeProvider(RedisHelper redisHelper, ConfigProperties configProperties, RmiMsgCarrierDubboService rmiMsgCarrierDubboService) {
        this.redisHelper = redisHelper;
        this.configProperties = configProperties;
        this.rmiMsgCarrierDubboService = rmiMsgCarrierDubboService;
    }

    public String send(SmsCodeEnum smsCode, String mobile, String code, String content) {
        Assert.notNull(smsCode, "未知验证码类型");
        Assert.hasText(mobile, "手机号不能为空");
        String key = buildCacheKey(smsCode, mobile);
        String value = null;
        try {
            value = (String) redisHelper.execute(redisUtils ->redisUtils.get(key));
        } catch (Exception e) {
            throw new BusinessException("生成验证码失败，redis服务异常");
        }
        // An existing value means a code for this type and number is still alive, so a new one is
        // refused until the old one expires, is verified or is removed after a failed send; the
        // stored code thus doubles as the resend throttle.
        if(value != null){
            throw new BusinessException("验证码发送过于频繁");
        }
        ConfigProperties.Sms sms = configProperties.getSms();
        //如果未指定验证码则随机生成
        if(!StringUtils.hasText(code)){
            code = RandomUtil.randomStringUpper(sms.getCaptchaLength());
        }
        //如果未指定短信内容则默认内容
        if(!StringUtils.hasText(content)){
            content = sms.getFormatContent();
        }
        //格式化短信内容，占位符1=验证码，2=有效期秒数
        long ttl = sms.getTtl().toSeconds();
        // Placeholder {0} receives the code and {1} the ttl in seconds; the number goes through
        // MessageFormat's locale number formatting, so a ttl of 300 prints as 300 while 1200 may
        // print with a grouping separator, as 1,200.
        content = MessageFormat.format(content, code, ttl);
        // Copied to an effectively final variable because code was reassigned above and the lambda
        // cannot capture it otherwise.
        String finalCode = code;
        try {
            // Stored before sending so the code can be verified as soon as the message arrives.
            redisHelper.execute(redisUtils->{redisUtils.set(key, finalCode, ttl); return null;});
        } catch (Exception e) {
            throw new BusinessException("生成验证码失败，redis服务异常");
        }
        // A null test flag counts as false, so real sending is the default.
        boolean test = sms.getTest() != null && sms.getTest();
        if(!test){
            List<GeneralDubboCarrier> carriers = new ArrayList<>();
            GeneralDubboCarrier generalDubboCarrier = new GeneralDubboCarrier();
            generalDubboCarrier.setTos(new String[]{mobile});
            generalDubboCarrier.setPureContent(content);
            generalDubboCarrier.setIsRichContent(false);
            generalDubboCarrier.setTransType("SMS");
            carriers.add(generalDubboCarrier);
            ApiResult<Object> sendResult = null;
            try{
                sendResult = rmiMsgCarrierDubboService.generalSend(carriers);
            } catch (Exception e) {
                log.error("短信发送失败：", e);
            }
            // Success returns null so the code does not leave this method outside test mode; an
            // exception from the send was already logged and leaves sendResult null.
            if(sendResult != null && sendResult.isSuccess()){
                return null;
            }
            // Delivery failed, so the stored code is deleted to let the user request a new one at
            // once instead of waiting out the ttl.
            redisHelper.execute(redisUtils -> {redisUtils.del(key); return null;});
            throw new BusinessException("短信发送失败");
        }
        // Reached only in test mode, where the code is returned to the caller.
        return code;
    }

    public boolean verify(SmsCodeEnum smsCode, String mobile, String code) {
        Assert.notNull(smsCode, "未知验证码类型");
        Assert.hasText(mobile, "手机号为空");
        Assert.hasText(code, "验证码为空");
        String key = buildCacheKey(smsCode, mobile);
        try {
            return redisHelper.execute(redisUtils -> {
                Object  theCode = redisUtils.get(key);
                // A missing or expired key gives null, and a non-String stored value never equals
                // the input, so both fail verification.
                boolean verified = code.equals(theCode);
                if(verified){
                    try {
                        // A failed delete is only logged; the result stays true, and the code then
                        // remains in Redis until its ttl ends.
                        redisUtils.del(key);
                    } catch (Exception e) {
                        log.error("删除校验通过的验证码【"+key+"】失败：", e);
                    }
                }
                return verified;
            });
        } catch (Exception e) {
            // Redis failures surface as BusinessException rather than as a false result.
            throw new BusinessException("验证码校验失败");
        }
    }

    private String buildCacheKey(SmsCodeEnum smsCode, String mobile){
        // For code type T and mobile 123 the key is yst_authorization:SMS_CODE:T:123, using the
        // enum's string form, so each code type per number has its own slot and throttle.
        return "yst_authorization:SMS_CODE:"+smsCode+":"+mobile;
    }
}
