/*
 * Serializable settings response that OAuth2ClientProvider.getSettings fills with the primary
 * client's ID and authorize endpoint, plus one ExternalClient entry per configured external
 * client. Lombok's @Data generates accessors, equals, hashCode and toString for this class and for
 * its nested type.
 */
package com.dortera.cloudt.authorization.api.provider.model.vo.resp;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class OAuth2SettingRespVO implements Serializable {

    private static final long serialVersionUID = 215247771506366950L;

    /**
     * 应用ID
     */
    private String clientId;
    /**
     * 认证页面地址
     */
    private String authorizeEndpoint;
    /**
     * 外部客户端
     */
    private List<ExternalClient> externalClients;

    /**
     * One external client as shown to callers, holding only its ID, display name, icon and
     * authorize endpoint.
     */
    @Data
    public static class ExternalClient implements Serializable {

        private static final long serialVersionUID = -8074178166640989727L;

        /**
         * 应用ID
         */
        private String clientId;
        /**
         * 应用名称
         */
        private String clientName;
        /**
         * 应用图标地址
         */
        private String clientIcon;
        /**
         * 认证页面地址
         */
        private String authorizeEndpoint;
    }
}
