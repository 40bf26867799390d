/*
 * User field source that SecurityContextUtil queries bean by bean when JWT claims lack a value.
 */
package com.dortera.cloudt.authorization.api.client.config.support;

import com.dortera.yst.security.entity.GeneralUserDetails;

public interface AuthenticationContext {
	
	Long getUserId();
	
	String getUsername();
	
	Long getTenantId();

	GeneralUserDetails getUser();
	
}
