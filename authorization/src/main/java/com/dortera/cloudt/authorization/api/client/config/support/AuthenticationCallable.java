/*
 * Hook with two callbacks: one runs after a successful login and gets the grant type and resulting
 * Authentication, the other runs at logout and gets the token and principal.
 */
package com.dortera.cloudt.authorization.api.client.config.support;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;

public interface AuthenticationCallable {
	
	/**
	 * 在用户登录后执行
	 */
	void onLogin(HttpServletRequest request, HttpServletResponse response, String grantType, Authentication authentication) throws IOException, ServletException;
	
	/**
	 * 在用户登出时执行
	 */
	void onLogout(HttpServletRequest request, HttpServletResponse response, String token, Object principal);
	
}
