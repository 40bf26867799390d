package com.dortera.cloudt.authorization.api.provider.model.entity;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * OAuth2授权同意信息
 */
@Data
@Entity
@Table(name = "oauth2_authorization_consent")
public class OAuth2AuthorizationConsentDO implements Serializable {
    private static final long serialVersionUID = 5129716341306215790L;
    @Id
    private String id;
    private String registeredClientId;
    private String principalName;
    /**
     * The granted authorities are kept in one text column. Their encoding is defined by the code
     * that writes them.
     */
    private String authorities;
}
