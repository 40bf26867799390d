/*
 * Holds login switches and turns the nested CaptchaInfo into a captcha generator. The constructor
 * calls getCaptcha, which supplies a default arithmetic CaptchaInfo when none is set, so a freshly
 * built instance always has captchaInfo. getCaptcha picks an easy-captcha generator through
 * switchCaptcha and builds a new one on each call. getCaptchaHu serves only the hutool types line,
 * circle and shear, and returns null for the rest.
 */
package com.dortera.cloudt.authorization.api.provider.config.system;

import cn.hutool.captcha.AbstractCaptcha;
import cn.hutool.captcha.CaptchaUtil;

import com.dortera.cloudt.authorization.api.provider.config.system.captcha.CaptchaCodeEnum;
import com.wf.captcha.ArithmeticCaptcha;
import com.wf.captcha.ChineseCaptcha;
import com.wf.captcha.ChineseGifCaptcha;
import com.wf.captcha.GifCaptcha;
import com.wf.captcha.SpecCaptcha;
import com.wf.captcha.base.Captcha;
import lombok.Data;

import java.io.Serializable;
import java.util.Objects;

/** 登录相关配置 */
@Data
public class LoginProperties implements Serializable {

	private static final long serialVersionUID = 3572914221247822407L;

	/**
	 * 验证码配置
	 */
	private CaptchaInfo captchaInfo;
	/** 登录日志 记录 */
	private Boolean loginLogEnabled = true;
	/** 客户端 多端登录 */
	private Boolean terminalEnabled = true;
	/** 是否 必须关联 员工 */
	private Boolean requiredSupportEmployee = true;
	/** 是否 允许客户端以 captcha_needed=false 跳过图形验证码 */
	private Boolean captchaSkipAllowed = false;

	/**
	 * The returned generator is discarded; the call is made only to fill in the default
	 * captchaInfo.
	 */
	public LoginProperties() {
		getCaptcha();
	}

	public AbstractCaptcha getCaptchaHu(){
		// 未启用验证码时直接返回空
		if (Objects.isNull(this.captchaInfo)) {
			return null;
		}

		// 只获取hutool 的验证码生产器
		if(captchaInfo.getCodeType() == CaptchaCodeEnum.line || captchaInfo.getCodeType() == CaptchaCodeEnum.circle || captchaInfo.getCodeType() == CaptchaCodeEnum.shear){
			// The guard above admits just three types, so default here means shear.
			switch (captchaInfo.getCodeType()){
				case line: return CaptchaUtil.createLineCaptcha(captchaInfo.getWidth(), captchaInfo.getHeight());
				case circle: return CaptchaUtil.createCircleCaptcha(captchaInfo.getWidth(), captchaInfo.getHeight());
				default: return CaptchaUtil.createShearCaptcha(captchaInfo.getWidth(), captchaInfo.getHeight());
			}
		}
		return null;
	}

	public Captcha getCaptcha(){
		// 未配置验证码时使用默认配置
		if (Objects.isNull(this.captchaInfo)) {
			captchaInfo = new CaptchaInfo();
			// A new CaptchaInfo has no codeType initializer, so this check holds and the default
			// becomes arithmetic.
			if(Objects.isNull(captchaInfo.getCodeType())) {
				// 默认做成算数验证码
				this.captchaInfo.setCodeType(CaptchaCodeEnum.arithmetic);
			}
		}
		return switchCaptcha(this.captchaInfo);
	}

	/**
	 * 根据验证码配置返回验证码生产器
	 * @param captchaInfo 系统配置验证码
	 * @return /
	 */
	private Captcha switchCaptcha(CaptchaInfo captchaInfo) {
		Captcha captcha;
		synchronized (this) {
			// A null codeType, for example from a CaptchaInfo set later without one, makes this
			// enum switch throw NullPointerException.
			switch (captchaInfo.getCodeType()) {
				case arithmetic:
					// With the defaults this is a 111x36 image, and length 2 sets the number of
					// operands.
					captcha = new ArithmeticCaptcha(captchaInfo.getWidth(), captchaInfo.getHeight());
					// 几位数运算
					captcha.setLen(captchaInfo.getLength());
					break;
				case chinese:
					captcha = new ChineseCaptcha(captchaInfo.getWidth(), captchaInfo.getHeight());
					captcha.setLen(captchaInfo.getLength());
					break;
				case chinese_gif:
					captcha = new ChineseGifCaptcha(captchaInfo.getWidth(), captchaInfo.getHeight());
					captcha.setLen(captchaInfo.getLength());
					break;
				case gif:
					captcha = new GifCaptcha(captchaInfo.getWidth(), captchaInfo.getHeight());
					captcha.setLen(captchaInfo.getLength());
					break;
				case spec:
					captcha = new SpecCaptcha(captchaInfo.getWidth(), captchaInfo.getHeight());
					captcha.setLen(captchaInfo.getLength());
					break;
				// Reached for line, circle and shear, which only getCaptchaHu can build.
				default:
					throw new RuntimeException("验证码配置信息错误！！！正确配置查看 com.dortera.yst.common.property.CaptchaCodeEnum ");
			}
		}
		return captcha;
	}

	/** 验证码配置 */
	@Data
	public static class CaptchaInfo implements Serializable {
		private static final long serialVersionUID = -1836712931906745301L;
		/** 验证码类型 */
		private CaptchaCodeEnum codeType;
		/** 宽度 */
		private int width = 111;
		/** 高度 */
		private int height = 36;
		/** 验证码长度（算术验证码为运算数个数） */
		private int length = 2;
	}
}
