package com.dortera.cloudt.authorization.api.client.config.support;

import com.dortera.yst.security.entity.GeneralUserDetails;

import java.time.Duration;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

/**
 * 认证缓存复用接口
 */
public interface AuthenticationCache {
	
	/**
	 * 将令牌对应的用户信息写入缓存
	 *
	 * @param token     令牌
	 * @param userDetails 用户信息
	 * @param ttl       缓存时长
	 */
	void setUserDetail(@NonNull String token, @NonNull GeneralUserDetails userDetails, Duration ttl);
	
	/**
	 * 从缓存获取令牌对应的用户信息
	 *
	 * @param token 令牌
	 * @return 令牌对应的用户信息
	 */
	@Nullable
	GeneralUserDetails getUserDetail(@NonNull String token);
	
	/**
	 * 删除token对应的认证信息
	 *
	 * @param token token
	 */
	void removeUserDetail(@NonNull String token);
	
}
