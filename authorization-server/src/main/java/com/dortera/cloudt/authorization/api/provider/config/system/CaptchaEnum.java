package com.dortera.cloudt.authorization.api.provider.config.system;

/**
 * 验证码 业务枚举
 */
public enum CaptchaEnum {
    /** 登录 */
    LOGIN
}
