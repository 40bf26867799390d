/*
 * Purges expired OAuth2 authorization records. It reads the clock once and passes that instant to
 * three repository deletions, one each for refresh-token, access-token and authorization-code
 * expiry. All three calls run inside one Spring transaction that rolls back on any exception, so a
 * failure in a later deletion also undoes the earlier ones.
 */
package com.dortera.cloudt.authorization.api.provider.service.impl;

import com.dortera.cloudt.authorization.api.provider.service.OAuth2AuthenticationService;
import com.dortera.cloudt.authorization.api.provider.service.repository.OAuth2AuthenticationRepoProc;
import com.dortera.yst.core.annotation.TenantTransaction;
import com.dortera.yst.core.annotation.common.TenantIsolateType;

import java.time.LocalDateTime;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.transaction.annotation.Transactional;

@TenantTransaction(isolateType = TenantIsolateType.DEFAULT)
public class JPAOAuth2AuthenticationServiceImpl extends BaseCustomAuthorizationService implements OAuth2AuthenticationService {

    private static final Logger log = LogManager.getLogger(JPAOAuth2AuthenticationServiceImpl.class);

    private final OAuth2AuthenticationRepoProc oAuth2AuthenticationRepoProc;

    public JPAOAuth2AuthenticationServiceImpl(OAuth2AuthenticationRepoProc oAuth2AuthenticationRepoProc) {
        this.oAuth2AuthenticationRepoProc = oAuth2AuthenticationRepoProc;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteAllExpiredToken() {
        // A single shared cutoff means all three deletions judge expiry against the same moment,
        // instead of each reading the clock on its own.
        LocalDateTime expiredTime = LocalDateTime.now();

        oAuth2AuthenticationRepoProc.deleteByRefreshTokenExpiresAt(expiredTime);
        oAuth2AuthenticationRepoProc.deleteByAccessTokenExpiresAt(expiredTime);
        oAuth2AuthenticationRepoProc.deleteByAuthorizationCodeExpiresAt(expiredTime);
    }
}
