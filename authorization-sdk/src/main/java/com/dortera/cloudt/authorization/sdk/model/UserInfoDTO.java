package com.dortera.cloudt.authorization.sdk.model;

import java.io.Serializable;

import lombok.Data;

/**
 * 单点登录ticket对应的用户信息
 */
@Data
public class UserInfoDTO implements Serializable {
    private static final long serialVersionUID = 6062437710419447325L;

    /**
     * These fields are filled from the data of the server's ApiResult in ticket2UserInfo.
     */
    private Long id;
    private String username;
    private String mobile;
    private String email;
}
