package com.dortera.cloudt.authorization.api.client.client;

import com.dortera.yst.common.constant.Terminal;

import java.util.Map;

/**
 * Only authenticate must be implemented; the user and terminal have defaults.
 */
public interface OAuthUserProvider {

    /**
     * 认证用户是否有效，返回false则认证不通过
     * @param reqParams 认证请求信息
     * @return true or false
     */
    boolean authenticate(Map<String, String> reqParams);

    /**
     * 获取当前要登录的用户
     * 优先采用本接口中返回的用户
     * 如果返回null，则取配置中指定的用户
     */
    default String obtainUser() {
        return null;
    }

    /**
     * Implementations that don't override this are treated as the backend terminal.
     */
    default Terminal terminal() {
        return Terminal.BACKEND;
    }
}
