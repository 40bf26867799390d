package com.dortera.cloudt.authorization.api.client.model;

import java.io.Serializable;
import java.util.Set;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.Data;

/**
 * 授权令牌，JSON字段名同OAuth2（access_token等）
 */
@Data
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class OAuthToken implements Serializable {
    /**
     * Keep this fixed so serialized tokens remain readable across builds.
     */
    private static final long serialVersionUID = -2904154712398712711L;

    /**
     * Snake-case naming maps accessToken to access_token and expiresIn to expires_in in JSON.
     */
    private String accessToken;
    private String tokenType;
    /** 有效期秒数，-1为不过期 */
    private Long expiresIn;
    private Set<String> scope;
    private String refreshToken;
}
