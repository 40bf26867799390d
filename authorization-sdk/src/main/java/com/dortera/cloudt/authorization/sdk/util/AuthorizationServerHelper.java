package com.dortera.cloudt.authorization.sdk.util;

import com.dortera.cloudt.authorization.sdk.common.SdkConstants;
import com.dortera.cloudt.authorization.sdk.common.SdkUriConstants;
import com.dortera.cloudt.authorization.sdk.model.UserInfoDTO;
import com.dortera.yst.common.base.ApiResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * 单点登录调用认证服务端及客户端，表单POST，服务端返回ApiResult
 */
public class AuthorizationServerHelper {

    private static final Logger log = LogManager.getLogger(AuthorizationServerHelper.class);
    /**
     * This is an eager singleton, so every caller shares the one RestTemplate built by
     * RestTemplateFactory with its timeouts.
     */
    private static final AuthorizationServerHelper INSTANCE = new AuthorizationServerHelper();

    private final RestTemplate restTemplate = RestTemplateFactory.instance();

    private AuthorizationServerHelper() {
    }

    public static AuthorizationServerHelper getInstance() {
        return INSTANCE;
    }

    /**
     * ticket换取用户信息，无效返回null
     */
    public UserInfoDTO ticket2UserInfo(String authServer, String ticket) {
        // This returns null for an invalid ticket, a transport error, a non-success result, or
        // success with null data. Callers cannot tell these cases apart.
        return post(authServer + SdkUriConstants.SSO_TICKET_TO_USER_INFO, params(SdkConstants.PARAM_SSO_TICKET, ticket),
                new ParameterizedTypeReference<ApiResult<UserInfoDTO>>() {});
    }

    /**
     * 为账号生成ticket
     */
    public String generateTicket(String authServer, String account, String accountType) {
        // Account and account type go as two fields of one form POST. The result is null on any
        // failure, as in post.
        MultiValueMap<String, String> params = params(SdkConstants.PARAM_SSO_ACCOUNT, account);
        params.add(SdkConstants.PARAM_SSO_ACCOUNT_TYPE, accountType);
        return post(authServer + SdkUriConstants.SSO_TICKET_GENERATE, params, new ParameterizedTypeReference<ApiResult<String>>() {});
    }

    /**
     * The result is discarded, so a failed revoke only shows in the log.
     */
    public void revokeTicket(String authServer, String ticket) {
        post(authServer + SdkUriConstants.SSO_TICKET_REVOKE, params(SdkConstants.PARAM_SSO_TICKET, ticket),
                new ParameterizedTypeReference<ApiResult<Object>>() {});
    }

    /**
     * 通知客户端注销，由服务端发起，客户端无需再吊销ticket
     */
    public void clientLogout(String clientAddress, String revokeEndpoint, String ticket) {
        // The server flag tells the client that the server started this logout, so the client need
        // not revoke the ticket again.
        MultiValueMap<String, String> params = params(SdkConstants.PARAM_SSO_TICKET, ticket);
        params.add(SdkConstants.PARAM_SSO_SERVER, "true");
        try {
            // Only a 401 is swallowed, because the client answers 401 after logging out. Any other
            // RestClientException reaches the caller, unlike in post.
            restTemplate.postForEntity(clientAddress + revokeEndpoint, params, String.class);
        } catch (HttpClientErrorException.Unauthorized e) {
            // 注销成功后客户端回应401
        }
    }

    /**
     * This is the shared form POST. Transport errors are logged at error level and an empty or
     * non-success ApiResult at info level. Both map to null.
     */
    private <T> T post(String url, MultiValueMap<String, String> params, ParameterizedTypeReference<ApiResult<T>> type) {
        ApiResult<T> result;
        try {
            // No headers are set. The MultiValueMap body is written as a URL-encoded form by
            // RestTemplate's form converter.
            result = restTemplate.exchange(url, HttpMethod.POST, new HttpEntity<>(params, null), type).getBody();
        } catch (RestClientException e) {
            log.error("请求认证服务{}异常：", url, e);
            return null;
        }
        if (result == null || !result.isSuccess()) {
            log.info("请求认证服务{}失败：{}", url, result == null ? null : result.getMsg());
            return null;
        }
        return result.getData();
    }

    /**
     * LinkedMultiValueMap keeps insertion order and lets callers add more fields afterwards.
     */
    private static MultiValueMap<String, String> params(String name, String value) {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        params.add(name, value);
        return params;
    }
}
