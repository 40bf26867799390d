/*
 * Binds the dortera.tenant.* settings; by default a login is limited to a single tenant.
 */
package com.dortera.cloudt.authorization.api.provider.config.system;

import lombok.Getter;
import lombok.Setter;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Setter
@Getter
@ConfigurationProperties(prefix = "dortera.tenant")
public class TenantProperties {

    /**
     * 是否限制租户只能选1个登录
     */
    private boolean limitTenantLogin = true;
}
