/*
 * Calls two WeChat OAuth endpoints: one exchanges an authorization code for an access token and
 * openid, and the other reads the user's profile with them. Each public method fills placeholders
 * in a fixed query template, sends it through execGet, and maps a non-blank JSON body onto a DTO
 * with Jackson. Blank or non-2xx responses give null, while transport or parsing failures become
 * BusinessException.
 */
package com.dortera.cloudt.authorization.api.provider.provider.wechat;

import com.dortera.cloudt.authorization.api.provider.provider.wechat.param.WechatAccessToken;
import com.dortera.cloudt.authorization.api.provider.provider.wechat.param.WechatUserInfo;
import com.dortera.cloudt.authorization.sdk.util.RestTemplateFactory;
import com.dortera.yst.common.exception.BusinessException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.NonNull;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * 微信相关接口。
 */
public class WechatTool {

    private static final Logger log = LogManager.getLogger(WechatTool.class);

    private final RestTemplate restTemplate = RestTemplateFactory.instance();
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Base address prefixed to each endpoint path; the package-private setter can replace it
     * before calls are made.
     */
    private String apiUrl = "https://api.weixin.qq.com";

    /**
     * Private, so instances come only from getInstance, which creates a new one on every call.
     */
    private WechatTool(){

    }

    /**
     * 获取微信工具实例
     *
     * @return 微信工具实例
     */
    public static WechatTool getInstance(){
        return new WechatTool();
    }

    /**
     * 获取code换取access_token
     *
     * @param appId 微信公众号的appId
     * @param secret 微信公众号的secret
     * @param code code
     * @return 包含access_token、openid的结果
     */
    public WechatAccessToken oauth2AccessToken(@NonNull String appId, @NonNull String secret, @NonNull String code){
        String url = apiUrl + "/sns/oauth2/access_token?appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code";
        // String.replace swaps every occurrence of each placeholder; with appId wx1, secret s1 and
        // code c1 the query becomes appid=wx1&secret=s1&code=c1&grant_type=authorization_code.
        url = url.replace("APPID", appId).replace("SECRET", secret).replace("CODE", code);

        String resp = execGet(url);
        if (StringUtils.hasText(resp)) {
            try {

                return objectMapper.readValue(resp, new TypeReference<WechatAccessToken>() {

                });
            } catch (JsonProcessingException e) {
                log.error("转换微信access_token异常：", e);
                throw new BusinessException("请求微信服务获取access_token异常", e);
            }
        }
        // A blank body, including the null that execGet returns for a non-2xx status, ends here as
        // null rather than as an exception.
        return null;
    }

    /**
     * 获取用户信息。
     *
     * @param accessToken access_token
     * @param openId openId
     * @return 用户信息
     */
    public WechatUserInfo snsUserInfo(String accessToken, String openId){
        String url = apiUrl + "/sns/userinfo?access_token=ACCESS_TOKEN&openid=OPENID&lang=zh_CN";
        url = url.replace("ACCESS_TOKEN", accessToken).replace("OPENID", openId);

        String resp = execGet(url);
        if (StringUtils.hasText(resp)) {
            try {
                return objectMapper.readValue(resp, new TypeReference<WechatUserInfo>() {

                });
            } catch (JsonProcessingException e) {
                log.error("转换微信用户信息异常：", e);
                throw new BusinessException("请求微信服务获取用户信息异常", e);
            }
        }
        return null;
    }


    void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    /**
     * Shared GET for both endpoints. It returns the body on a 2xx status, returns null for any
     * other status that reaches the check, and logs and wraps RestClientException in
     * BusinessException.
     */
    private String execGet(String url){
        // 查询参数含secret与access_token，不写入日志
        log.info("请求微信接口：{}", url.split("\\?", 2)[0]);
        try {
            ResponseEntity<String> resp = restTemplate.exchange(url, HttpMethod.GET, null, new ParameterizedTypeReference<String>(){});
            log.info("请求微信接口返回结果：{}", resp.getStatusCode());
            if (!resp.getStatusCode().is2xxSuccessful()) {
                return null;
            }
            return resp.getBody();
        } catch (RestClientException e) {
            log.error("请求微信接口异常：", e);
            throw new BusinessException("请求微信接口异常", e);
        }
    }
}
