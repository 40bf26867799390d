package com.dortera.cloudt.authorization.api.provider.config.system.captcha;

/**
 * The constant names are lower-case, and valueOf() is case-sensitive, so lookups must match
 * exactly.
 */
public enum  CaptchaCodeEnum {

	/** 算术 */
	arithmetic,
	/** 中文 */
	chinese,
	/** 中文动图 */
	chinese_gif,
	/** 英文动图 */
	gif,
	/** 英文与数字组合 */
	spec,
	//--- hutool生产验证码+
	/** 干扰线-验证码 */
	line,
	/** 干扰圈-验证码 */
	circle,
	/** 剪切效果验证码 */
	shear

}
