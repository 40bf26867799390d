/*
 * Default resolver, registered under the default client key, that exchanges the authorization code
 * at the token endpoint, reads the username from the returned JWT's sub claim and loads the
 * matching user details.
 */
package com.dortera.cloudt.authorization.api.provider.provider.oauth2.client.support.userresolver;

import com.dortera.cloudt.authorization.api.provider.model.bo.OAuth2ClientConfigBO;
import com.dortera.cloudt.authorization.api.provider.provider.user.UserDetailManager;
import com.dortera.yst.common.exception.BusinessException;
import com.dortera.yst.security.entity.GeneralUserDetails;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

/**
 * @Description 默认的解析器，根据请求接口调用结果解析用户信息
 */
public class DefaultOAuth2CLientUserResolver extends AbstractOAuth2ClientUserResolver {

    private static final Logger log = LogManager.getLogger(DefaultOAuth2CLientUserResolver.class);

    public DefaultOAuth2CLientUserResolver(UserDetailManager userDetailManager) {
        super(userDetailManager);
    }

    @Override
    public String supportClient() {
        return DEFAULT_CLIENT;
    }

    @Override
    public GeneralUserDetails resolveUsername(RestTemplate restTemplate, OAuth2ClientConfigBO oAuth2ClientConfig, MultiValueMap<String, Object> postParam) {
        Map<String, Object>  tokenResult;
        try {
            // Any exception from the HTTP call or response binding is wrapped in
            // BusinessException, so a failing endpoint aborts the login instead of returning null.
            tokenResult = queryToken(restTemplate, oAuth2ClientConfig, postParam);
        } catch (Exception e) {
            log.error("请求认证服务使用授权码换取Token失败", e);
            throw new BusinessException("请求认证服务使用授权码换取Token失败", e);
        }
        // An empty map means queryToken found no access token; this is reported as null, meaning
        // no user, not as an error.
        if(CollectionUtils.isEmpty(tokenResult)){
            log.info("请求认证服务使用授权码换取Token不成功，请求结果未能解析成功！");
            return null;
        }
        // May throw BusinessException when the token cannot be decoded; a blank or missing sub
        // claim falls through to null.
        String username = obtainUsernameByToken(tokenResult);
        if(StringUtils.hasText(username)){
            return userDetailManager.loadUserByUsername(username);
        }
        return null;
    }
}
