/*
 * Reads the current user's id, name, tenant, details and token from the Spring Security context.
 * Values come first from the claims of the JWT behind the current Authentication, which is taken
 * directly from a JwtAuthenticationToken or decoded from a BearerTokenAuthenticationToken; missing
 * claims fall back to AuthenticationContext beans. Full user details come from
 * AuthenticationCache, keyed by the token value. The first successful lookup replaces the
 * context's Authentication with a CommonAuthenticationToken that wraps the original, so later
 * calls skip the cache and still reach the JWT through getOriginal.
 */
package com.dortera.cloudt.authorization.core;

import com.dortera.cloudt.authorization.api.client.AuthenticationClaim;
import com.dortera.cloudt.authorization.api.client.config.support.AuthenticationCache;
import com.dortera.cloudt.authorization.api.client.config.support.AuthenticationContext;
import com.dortera.cloudt.authorization.api.client.token.AbstractCustomAuthenticationToken;
import com.dortera.cloudt.authorization.api.client.token.BearerTokenAuthenticationToken;
import com.dortera.cloudt.authorization.api.client.token.CommonAuthenticationToken;
import com.dortera.cloudt.context.SpringContextHolder;
import com.dortera.yst.security.entity.GeneralUserDetails;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 安全授权上下文工具类，默认提供基于Bearer Token及自定义授权认证具体字段的获取。
 */
public class SecurityContextUtil {
	
	private static final Logger log = LogManager.getLogger(SecurityContextUtil.class);
	/**
	 * One holder for the whole class, so provider lookups are shared by all threads and calls.
	 */
	private static final ContextBeanHolder CONTEXT_BEAN_HOLDER = new ContextBeanHolder();
	
	private SecurityContextUtil() {
	}
	
	/**
	 * 获取当前用户ID
	 *
	 * @return 当前用户ID
	 */
	@Nullable
	public static Long currentUserId() {
		// The claim must be stored as a Long for this cast; a missing claim, or no JWT at all,
		// defers to the AuthenticationContext beans.
		Long userId = (Long) currentUserClaims().get(AuthenticationClaim.USERID);
		if (userId != null) {
			return userId;
		}
		return currentAuthenticationProperty(AuthenticationContext::getUserId);
	}
	
	/**
	 * 获取当前用户名
	 *
	 * @return 当前用户名
	 */
	@Nullable
	public static String currentUserName() {
		String username = (String) currentUserClaims().get(AuthenticationClaim.USERNAME);
		// Unlike the numeric getters, a blank username also falls through to the context beans.
		if(StringUtils.hasText(username)){
			return username;
		}
		return currentAuthenticationProperty(AuthenticationContext::getUsername);
	}
	
	/**
	 * 获取当前租户ID
	 *
	 * @return 当前租户ID
	 */
	@Nullable
	public static Long currentTenantId() {
		Long tenantId = (Long) currentUserClaims().get(AuthenticationClaim.TENANT_ID);
		if (tenantId != null) {
			return tenantId;
		}
		return currentAuthenticationProperty(AuthenticationContext::getTenantId);
	}
	
	/**
	 * 获取当前用户信息，如未读取到用户则返回null
	 */
	@Nullable
	public static GeneralUserDetails currentUser() {
		return currentUser(false);
	}
	
	/**
	 * 获取当前用户信息，如未读取到用户则抛出异常
	 */
	@NonNull
	public static GeneralUserDetails currentUserIfUnauthorizedThrow() {
		// currentUser(true) throws through SecurityUtil when no user is found, so requireNonNull
		// only meets a null principal from a custom token.
		return Objects.requireNonNull(currentUser(true));
	}
	
	/**
	 * 获取当前token
	 */
	@Nullable
	public static String currentToken() {
		// Also works after the context was wrapped in a CommonAuthenticationToken, because the
		// lookup unwraps to the original Authentication.
		Jwt jwt = currentAuthenticationJwt();
		if (jwt == null) {
			return null;
		}
		return jwt.getTokenValue();
	}
	
	/**
	 * 实时更新当前用户信息，即更新当前用户的缓存数据
	 * <p>
	 * 根据jwt token的过期时间初始化缓存的存活时间
	 *
	 * @param user 用户信息
	 */
	public static void updateCurrentUser(@NonNull GeneralUserDetails user) {
		Assert.notNull(user, "用户信息为空");
		Jwt jwt = currentAuthenticationJwt();
		// Without a JWT there is no cache key, so the caller is treated as unauthenticated.
		if (jwt == null) {
			SecurityUtil.throwUnauthorizedException();
			return;
		}
		// Changes the caller's object: extended info is cleared before caching.
		user.setExtendInfo(null);
		Duration ttl = null;
		if (jwt.getExpiresAt() != null) {
			// TTL is the token's remaining life; an expiry 30 minutes from now gives 30 minutes.
			// With no expiry claim, ttl stays null.
			ttl = Duration.between(Instant.now(), jwt.getExpiresAt());
		}
		CONTEXT_BEAN_HOLDER.getAuthenticationCache().setUserDetail(jwt.getTokenValue(), user, ttl);
	}

	/**
	 * Plain cache lookup by raw token value that returns null when nothing is cached; an
	 * AuthenticationCache bean must exist, since getIfAvailable returns null without one.
	 */
	public static GeneralUserDetails convertToken(String token){
		return CONTEXT_BEAN_HOLDER.getAuthenticationCache().getUserDetail(token);
	}
	
	private static GeneralUserDetails currentUser(boolean required) {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// Already resolved earlier in this security context, so no cache lookup is needed.
		if (authentication instanceof CommonAuthenticationToken) {
			return ((CommonAuthenticationToken) authentication).getUserDetails();
		}
		// Custom tokens carry the user as their principal.
		if (authentication instanceof AbstractCustomAuthenticationToken) {
			return (GeneralUserDetails) authentication.getPrincipal();
		}
		GeneralUserDetails userDetails = null;
		// For a bearer token this decodes with the JwtDecoder bean, which may throw a
		// JwtException.
		Jwt jwt = currentAuthenticationJwt(authentication);
		if (jwt != null) {
			userDetails = convertToken(jwt.getTokenValue());
		}
		if (userDetails == null) {
			log.debug("获取当前用户信息失败，token不存在或已过期");
			// When required is set, SecurityUtil throws here, so the null return only applies to
			// the lenient path.
			if (required) {
				SecurityUtil.throwUnauthorizedException();
			}
			return null;
		}
		// 将新的token转换结果缓存至上下文对象
		CommonAuthenticationToken authenticationToken = new CommonAuthenticationToken(authentication, userDetails, authentication.getAuthorities());
		SecurityContextHolder.getContext().setAuthentication(authenticationToken);
		return userDetails;
	}
	
	private static Map<String, Object> currentUserClaims() {
		Jwt jwt = currentAuthenticationJwt();
		if (jwt == null) {
			// With no JWT, every claim lookup returns null and callers fall back to the context
			// beans.
			return Collections.emptyMap();
		}
		// jwt token的json对象
		return jwt.getClaims();
	}
	
	// 存在token转换动作时，jwt从Authentication追溯至CommonAuthenticationToken的原始对象
	private static Jwt currentAuthenticationJwt() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication instanceof CommonAuthenticationToken) {
			CommonAuthenticationToken authenticationToken = (CommonAuthenticationToken) authentication;
			return currentAuthenticationJwt(authenticationToken.getOriginal());
		} else {
			return currentAuthenticationJwt(authentication);
		}
	}
	
	private static Jwt currentAuthenticationJwt(Authentication authentication) {
		// Null and anonymous authentications carry no token.
		if (authentication == null || authentication instanceof AnonymousAuthenticationToken) {
			return null;
		}
		if (authentication instanceof JwtAuthenticationToken) {
			JwtAuthenticationToken jwtAuthenticationToken = (JwtAuthenticationToken) authentication;
			return jwtAuthenticationToken.getToken();
		} else if (authentication instanceof BearerTokenAuthenticationToken) {
			BearerTokenAuthenticationToken authenticationToken = (BearerTokenAuthenticationToken) authentication;
			String token = authenticationToken.getToken();
			// Decoded on every call, because nothing here stores the result.
			return CONTEXT_BEAN_HOLDER.getJwtDecoder().decode(token);
		} else {
			// Other Authentication types are logged and treated as having no JWT.
			log.error("未知Authentication类型：{}", authentication.getClass().getName());
			return null;
		}
	}
	
	/**
	 * Asks each AuthenticationContext bean in provider order and returns the first non-null value,
	 * or null when no bean exists or none has a value.
	 */
	private static <T> T currentAuthenticationProperty(Function<AuthenticationContext, T> getter) {
		Iterator<AuthenticationContext> contextIterator = CONTEXT_BEAN_HOLDER.getAuthenticationContext();
		T value;
		while (contextIterator.hasNext()) {
			value = getter.apply(contextIterator.next());
			if (value != null) {
				return value;
			}
		}
		return null;
	}
	
	/**
	 * Lazily caches one ObjectProvider per requested type, so SpringContextHolder is asked once
	 * per type; the providers resolve beans on each call.
	 */
	static class ContextBeanHolder {
		
		private final Map<Class<?>, ObjectProvider<Object>> sharedBeans = new ConcurrentHashMap<>();
		
		public JwtDecoder getJwtDecoder() {
			return getSharedBean(JwtDecoder.class).getIfAvailable();
		}
		
		public AuthenticationCache getAuthenticationCache() {
			return getSharedBean(AuthenticationCache.class).getIfAvailable();
		}
		
		public Iterator<AuthenticationContext> getAuthenticationContext() {
			// Iterates all AuthenticationContext beans and is empty when none are defined.
			return getSharedBean(AuthenticationContext.class).iterator();
		}
		
		@SuppressWarnings("unchecked")
		private <T> ObjectProvider<T> getSharedBean(Class<T> clazz) {
			return (ObjectProvider<T>) sharedBeans.computeIfAbsent(clazz, c -> (ObjectProvider) SpringContextHolder.getObjectProvider(clazz));
		}
	}
	
}
