/*
 * Base class for OAuth2 client user resolvers that supplies the shared steps of exchanging an
 * authorization code for a token. queryToken posts the prepared parameters to the configured token
 * endpoint and finds the map that holds access_token. obtainUsernameByToken then decodes that
 * token as a JWT and reads its sub claim, so it works on what queryToken returns and the two are
 * called in that order. Subclasses turn the name into user details through the injected
 * UserDetailManager.
 */
package com.dortera.cloudt.authorization.api.provider.provider.oauth2.client.support.userresolver;

import com.dortera.cloudt.authorization.api.client.util.JwtUtil;
import com.dortera.cloudt.authorization.api.provider.model.bo.OAuth2ClientConfigBO;
import com.dortera.cloudt.authorization.api.provider.provider.oauth2.client.support.OAuth2ClientUserResolver;
import com.dortera.cloudt.authorization.api.provider.provider.user.UserDetailManager;
import com.dortera.yst.common.exception.BusinessException;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * @Description 提供基础的通用参数获取封装
 */
public abstract class AbstractOAuth2ClientUserResolver implements OAuth2ClientUserResolver {

    private static final Logger log = LogManager.getLogger(AbstractOAuth2ClientUserResolver.class);

    /**
     * Shared with subclasses, which use it to load user details once a username has been
     * extracted.
     */
    protected final UserDetailManager userDetailManager;

    protected AbstractOAuth2ClientUserResolver(UserDetailManager userDetailManager) {
        this.userDetailManager = userDetailManager;
    }

    /**
     * @param tokenValue token字符串
     * @Description 解码jwt token
     * @Return {@link Map< String, Object>}
     **/
    protected Map<String, Object> decodeJwt(String tokenValue){
        return JwtUtil.decode(tokenValue);
    }

    /**
     * @param tokenResult 根据code换取token时的请求结果
     * @Description 从换取到的token中获取用户名
     * @Return String
     **/
    protected String obtainUsernameByToken(Map<String, Object> tokenResult){
        String tokenValue = (String)tokenResult.get("access_token");
        // Decode failures and a non-String sub claim become BusinessException; the log records
        // only the token's length (0 when it is absent), never its content.
        try {
            Map<String, Object> payload = decodeJwt(tokenValue);
            return (String) payload.get("sub");
        } catch (Exception e) {
            log.error("解析token失败，token长度：{}", tokenValue == null ? 0 : tokenValue.length());
            throw new BusinessException("解析token失败", e);
        }
    }

    /**
     * @param restTemplate 远程请求对象
     * @param oAuth2ClientConfig oauth2客户端配置项
     * @param postParam 刷新令牌时远程请求携带的请求参数
     * @Description 通过请求参数调用相应的刷新令牌接口并获取结果
     * @Return {@link Map<String, Object>}
     **/
    protected Map<String, Object> queryToken(RestTemplate restTemplate, OAuth2ClientConfigBO oAuth2ClientConfig, MultiValueMap<String, Object> postParam) {
        // Sends postParam as the POST body and binds the JSON response body to a map.
        ResponseEntity<Map<String, Object>> resp = restTemplate.exchange(oAuth2ClientConfig.getTokenEndpoint(),HttpMethod.POST,new HttpEntity<>(postParam),
                new ParameterizedTypeReference<Map<String, Object>>() {});
        // A non-2xx status or missing body yields an empty map rather than an exception, which the
        // default resolver reports as no user.
        if (!resp.getStatusCode().is2xxSuccessful() || Objects.isNull(resp.getBody())) {
            log.error("授权码转token失败：{}，{}", resp.getStatusCode(), resp.getBody());
            return Collections.emptyMap();
        }
        Map<String, Object> result = resp.getBody();
        // Providers answer either flat, as {"access_token": ...}, which is returned whole, or
        // wrapped, as {"code": 0, "data": {"access_token": ...}}, where the loop below returns the
        // inner data map; only one level of nesting is searched and the first match in the map's
        // iteration order wins.
        if(result.containsKey("access_token")){
            return result;
        }
        for(Map.Entry<String, Object> entry : result.entrySet()){
            if(isAccessTokenBody(entry.getValue())){
                return (Map<String, Object>)entry.getValue();
            }
        }
        // No token map was found at either level, so the whole response is logged and an empty map
        // returned.
        log.info("请求认证服务换取token结果：{}", result);
        return Collections.emptyMap();
    }

    /**
     * True only for a Map with an access_token key; null and non-map values give false.
     */
    protected boolean isAccessTokenBody(Object value){
        if(value instanceof Map){
            Map<String, Object> result = (Map<String, Object>)value;
            return result.containsKey("access_token");
        }
        return false;
    }
}
