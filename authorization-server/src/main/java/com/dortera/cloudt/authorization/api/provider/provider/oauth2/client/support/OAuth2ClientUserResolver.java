package com.dortera.cloudt.authorization.api.provider.provider.oauth2.client.support;

import com.dortera.cloudt.authorization.api.provider.model.bo.OAuth2ClientConfigBO;
import com.dortera.yst.security.entity.GeneralUserDetails;

import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * @Description oauth2三方对接时，用户信息获取器定义接口
 */
public interface OAuth2ClientUserResolver {

    /**
     * oauth2三方对接时，默认的用户信息获取器
     */
    String DEFAULT_CLIENT = "default";


    /**
     * @Description 返回当前用户信息获取器支持的oauth2客户端标识
     * @Return {@link String}
     **/
    String supportClient();

    /**
     * @Description 根据相应配置的tokenEndpoint接口调用结果解析出用户信息
     * @param restTemplate 请求对象
     * @param oAuth2ClientConfig oauth2客户端配置项
     * @param postParam 请求刷新令牌接口的请求参数
     * @Return {@link GeneralUserDetails} 返回用户信息，无法获取到时返回null
     **/
    GeneralUserDetails resolveUsername(RestTemplate restTemplate, OAuth2ClientConfigBO oAuth2ClientConfig, MultiValueMap<String, Object> postParam);
}
