/*
 * Contract for purging stored OAuth2 authorization records once they expire.
 */
package com.dortera.cloudt.authorization.api.provider.service;

public interface OAuth2AuthenticationService {

    /**
     * 删除过期token
     */
    void deleteAllExpiredToken();

}
