/*
 * SMS business types; LOGIN is the only constant.
 */
package com.dortera.cloudt.authorization.api.provider.config.system;

/** 短信 业务枚举 */
public enum SmsCodeEnum {
    
	
    LOGIN;

}
