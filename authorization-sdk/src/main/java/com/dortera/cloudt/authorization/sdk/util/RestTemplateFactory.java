package com.dortera.cloudt.authorization.sdk.util;

import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * RestTemplate创建
 */
public class RestTemplateFactory {

    private RestTemplateFactory() {
    }

    /**
     * Each call builds a new RestTemplate. Timeouts are in milliseconds: 10 s to connect and 30 s
     * for a read.
     */
    public static RestTemplate instance() {
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setConnectTimeout(10_000);
        requestFactory.setReadTimeout(30_000);
        return new RestTemplate(requestFactory);
    }
}
