package com.dortera.cloudt.tenant.config.datasource.hibernate;

import com.dortera.cloudt.tenant.TenantClient;
import com.dortera.cloudt.tenant.config.support.TenantContextHolder;
import com.dortera.yst.system.dto.SysTenantDTO;

import org.hibernate.context.spi.CurrentTenantIdentifierResolver;

/**
 * Hibernate会话的租户标识: 会话租户的ID, 无租户时为默认标识
 */
public class TenantIdentifierResolver implements CurrentTenantIdentifierResolver {

    @Override
    public String resolveCurrentTenantIdentifier() {
        // Uses the same session tenant as the schema switch. No tenant, or a default-tenant block,
        // maps to ANONYMOUS_IDENTIFIER.
        SysTenantDTO tenant = TenantClient.getSessionTenant();
        return tenant == null ? TenantContextHolder.ANONYMOUS_IDENTIFIER : String.valueOf(tenant.getId());
    }

    @Override
    public boolean validateExistingCurrentSessions() {
        // Hibernate does not compare open sessions' identifiers with the current one.
        return false;
    }
}
