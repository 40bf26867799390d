// Stand-in: WeChat's sign-in API (/sns/oauth2/access_token, /sns/userinfo) on 127.0.0.1; a code signs in the openid registered for it,
// and /connect/oauth2/authorize?openid=... hands out a code for an openid, as WeChat's authorize page hands one to the app.
package com.dortera.cloudt.stubs.wechat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WechatStandIn {

    /** 微信code → openid，access_token → openid */
    public static final Map<String, String> CODES = new ConcurrentHashMap<>();
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    /** 启动于端口（0为任意端口），返回地址 */
    public static String start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/connect/oauth2/authorize", ex -> {
            String code = UUID.randomUUID().toString();
            CODES.put(code, param(ex, "openid"));
            answer(ex, "{\"code\":\"" + code + "\"}");
        });
        // Ignores the appid, secret and grant_type parameters that WeChat's endpoint requires, and
        // its answer carries no refresh_token or scope.
        server.createContext("/sns/oauth2/access_token", ex -> {
            String openid = CODES.remove(param(ex, "code"));
            String token = "at-" + System.nanoTime();
            if (openid != null) {
                TOKENS.put(token, openid);
            }
            answer(ex, openid == null ? "{\"errcode\":40029,\"errmsg\":\"invalid code\"}"
                    : "{\"access_token\":\"" + token + "\",\"expires_in\":7200,\"openid\":\"" + openid + "\"}");
        });
        server.createContext("/sns/userinfo", ex -> {
            String openid = TOKENS.get(param(ex, "access_token"));
            // Gives only the openid, where WeChat's userinfo also returns nickname, avatar and
            // other profile fields.
            answer(ex, openid == null ? "{\"errcode\":40001,\"errmsg\":\"invalid access_token\"}" : "{\"openid\":\"" + openid + "\"}");
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static String param(HttpExchange ex, String name) {
        for (String pair : ex.getRequestURI().getQuery().split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static void answer(HttpExchange ex, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
