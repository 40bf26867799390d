/*
 * Supplies the default servlet security filter chain for a client-mode authorization setup, using
 * the shared settings from the parent security configuration.
 */
package com.dortera.cloudt.authorization.api.client.config.security;

import com.dortera.cloudt.authorization.api.client.config.AuthorizationProperties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Both conditions must hold: the property must equal "client" and the application must be a
 * servlet web app.
 */
@ConditionalOnProperty(prefix = "dortera.authorization", name = "type", havingValue = "client")
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
public class ClientServletSecurityConfig extends AbstractServletSecurityConfig {

    private static final Logger log = LogManager.getLogger(ClientServletSecurityConfig.class);

    public ClientServletSecurityConfig(AuthorizationProperties authorizationProperties) {
        super(authorizationProperties);
    }

    /**
     * An application can replace this chain by declaring its own bean with the same name.
     */
    @Bean("defaultSecurityFilterChain")
    @ConditionalOnMissingBean(name = "defaultSecurityFilterChain")
    public SecurityFilterChain defaultSecurityFilterChain(HttpSecurity http) throws Exception {
        // The shared settings must be applied before build, because the chain is built from
        // whatever HttpSecurity holds at that moment.
        super.defaultSecurityConfig(http);
        return http.build();
    }


}
