/*
 * Serves a token request on a servlet response: the OAuthUserProvider authenticates the raw
 * request parameters, a username is chosen, AuthServerRequestHolder obtains the token, and the
 * result is written as pretty-printed JSON. Each step ends the request at its first failure by
 * writing a failed ApiResult. A BusinessException from the provider keeps its own code and
 * message; other exceptions are logged and replaced by a generic message. writeResponse closes the
 * writer, so each exit path writes exactly one body.
 */
package com.dortera.cloudt.authorization.api.client.client.service;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.extra.servlet.ServletUtil;

import com.dortera.cloudt.authorization.api.client.client.OAuthUserProvider;
import com.dortera.cloudt.authorization.api.client.client.config.OAuthClientProperties;
import com.dortera.cloudt.authorization.api.client.model.OAuthToken;
import com.dortera.yst.common.base.ApiCode;
import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.common.exception.BusinessException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * 认证统一授权服务
 *
 */
public class OAuthClientUserService {
    private static final Logger log = LogManager.getLogger(OAuthClientUserService.class);

    private final OAuthClientProperties oauthClientProperties;
    private final OAuthUserProvider userProvider;
    private final ObjectMapper objectMapper;
    private final AuthServerRequestHolder authServerRequestHolder;

    private static final String PARAM_CLIENT = "_c";

    public OAuthClientUserService(OAuthClientProperties oauthClientProperties, OAuthUserProvider userProvider, ObjectMapper objectMapper, AuthServerRequestHolder authServerRequestHolder) {
        this.oauthClientProperties = oauthClientProperties;
        this.userProvider = userProvider;
        this.objectMapper = objectMapper;
        this.authServerRequestHolder = authServerRequestHolder;
    }

    public void grantToken(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, String> reqParam = ServletUtil.getParamMap(request);
        // 只记录参数名，避免认证信息写入日志
        log.info("Oauth Client Token请求："+ objectMapper.writeValueAsString(reqParam.keySet()));
        boolean authenticated;
        try {
            // The provider receives the full parameter map, credentials included; any exception it
            // throws ends the request here.
            authenticated = userProvider.authenticate(reqParam);
        } catch (Exception e) {
            // A BusinessException counts as an expected rejection and is logged at info without a
            // stack trace; any other exception is logged with its stack and reported as
            // SYSTEM_EXCEPTION.
            if (e instanceof BusinessException) {
                log.info("Oauth Client认证不通过：{}", e.getMessage());
                writeBusinessException(response, e);
                return;
            }
            log.error("Oauth Client认证异常：", e);
            writeResponse(response, ApiResult.fail(ApiCode.SYSTEM_EXCEPTION));
            return;
        }

        if (!authenticated) {
            writeResponse(response, ApiResult.fail("认证不通过，请确认用户状态是否正常"));
            return;
        }

        String username = null;
        try {
            // The provider's user wins; the configured specifiedUser is used only when the
            // provider returns null.
            username = loadUser();
        } catch (Exception e) {
            if (e instanceof BusinessException) {
                log.info("获取认证用户信息异常：{}", e.getMessage());
                writeBusinessException(response, e);
                return;
            }
            log.error("获取认证用户信息异常：", e);
            writeResponse(response, ApiResult.fail("认证不通过，请确认用户状态是否正常"));
            return;
        }
        // An empty string from the provider is not null, so it does not fall back to the
        // configured user and is rejected here.
        if (CharSequenceUtil.isBlank(username)) {
            writeResponse(response, ApiResult.fail("颁发token失败，未查询到有效用户信息"));
            return;
        }

        generateToken(response, reqParam, username);
    }

    private void writeBusinessException(HttpServletResponse response, Exception e) throws IOException {
        BusinessException eb =  (BusinessException) e;
        // A BusinessException without a code is reported as SYSTEM_EXCEPTION while keeping its
        // message.
        ApiResult<Object> result = ApiResult.fail(eb.getCode() == null ? ApiCode.SYSTEM_EXCEPTION : eb.getCode(), eb.getMessage());
        writeResponse(response, result);
    }

    private void generateToken(HttpServletResponse response, Map<String, String> reqParam, String username) throws IOException {
        log.info("为用户【{}】生成token", username);
        // Blocks the servlet thread until the holder finishes; failures inside the holder arrive
        // here as failed ApiResult values rather than exceptions.
        ApiResult<OAuthToken> tokenResult = authServerRequestHolder.getAccessToken(username, userProvider.terminal()).block();
        writeResponse(response, tokenResult);
    }

    private String loadUser() {
        String user = userProvider.obtainUser();
        if (user != null) {
            return user;
        }

        return oauthClientProperties.getSpecifiedUser();
    }

    private void writeResponse(HttpServletResponse response, ApiResult<?> result) throws IOException {
        response.setCharacterEncoding(StandardCharsets.UTF_8.toString());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setHeader(HttpHeaders.CACHE_CONTROL, CacheControl.noCache().getHeaderValue());
        response.setHeader(HttpHeaders.PRAGMA, CacheControl.noStore().getHeaderValue());

        PrintWriter writer = response.getWriter();
        ObjectWriter prettyPrinter = objectMapper.writerWithDefaultPrettyPrinter();
        try {
            // If the result cannot be serialized, a generic FAIL result is written in its place.
            writer.write(prettyPrinter.writeValueAsString(result));
        } catch (JsonProcessingException e) {
            writer.write(prettyPrinter.writeValueAsString(ApiResult.fail(ApiCode.FAIL)));
        }
        writer.flush();
        // Closing the writer commits the response, so nothing else can be written after this call.
        writer.close();
    }
}
