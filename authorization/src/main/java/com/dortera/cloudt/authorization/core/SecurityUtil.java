/*
 * Helper that always throws AuthorizationException with the UNAUTHORIZED code and a message asking
 * the user to log in again.
 */
package com.dortera.cloudt.authorization.core;

import com.dortera.cloudt.authorization.api.client.common.AuthorizationException;
import com.dortera.yst.common.base.ApiCode;

/**
 * 安全授权工具类
 */
public class SecurityUtil {
	
	private SecurityUtil() {
	}
	
	public static void throwUnauthorizedException() {
		throw new AuthorizationException(ApiCode.UNAUTHORIZED, "未认证或身份认证已过期，请重新登录", null);
	}
	
}
