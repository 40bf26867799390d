/*
 * Serializable holder for one OAuth2 client's id, secret, display name and icon, and its
 * authorize, token and userinfo endpoint addresses, with copy producing a field-by-field
 * duplicate.
 */
package com.dortera.cloudt.authorization.api.provider.model.bo;

import lombok.Data;

import java.io.Serializable;

/**
 * oauth2 认证配置
 */
@Data
public class OAuth2ClientConfigBO implements Serializable {

    private static final long serialVersionUID = 8313295346446674341L;

    /**
     * client id
     */
    private String clientId;

    /**
     * client secret
     */
    private String clientSecret;

    /**
     * client name
     */
    private String clientName;

    /**
     * client icon
     */
    private String clientIcon;

    /**
     * authorize endpoint
     */
    private String authorizeEndpoint;

    /**
     * token endpoint
     */
    private String tokenEndpoint;

    /**
     * userinfo endpoint
     */
    private String userinfoEndpoint;

    /**
     * Builds a new instance and copies all seven fields; strings are immutable, so the copy shares
     * values, but later setter calls on either object don't affect the other.
     */
    public OAuth2ClientConfigBO copy() {
        OAuth2ClientConfigBO configBO = new OAuth2ClientConfigBO();

        configBO.setClientId(getClientId());
        configBO.setClientSecret(getClientSecret());
        configBO.setClientName(getClientName());
        configBO.setClientIcon(getClientIcon());
        configBO.setAuthorizeEndpoint(getAuthorizeEndpoint());
        configBO.setTokenEndpoint(getTokenEndpoint());
        configBO.setUserinfoEndpoint(getUserinfoEndpoint());

        return configBO;
    }
}
