/*
 * Logs, once the application is ready, how long startup took and, when it can work one out, a URL
 * for the API documentation page. Logging happens at most once per JVM and only when the
 * SpringApplication's private logStartupInfo flag, read by reflection, is true. The URL is made of
 * a host prefix and a document path. The host prefix comes from the Dubbo registry address when
 * one is configured, otherwise from the local host and server.port, with the servlet context path
 * appended. The document path is the knife4j page when knife4j is enabled, otherwise a bundled
 * static doc page if it is on the classpath.
 */
package com.dortera.cloudt.context.support;

import cn.hutool.core.net.NetUtil;
import cn.hutool.core.text.CharSequenceUtil;

import com.dortera.cloudt.context.SpringContextHolder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * <p>
 * 用于打印服务启动的基本信息
 * </p>
 */
public class CloudtApplicationRunListener implements SpringApplicationRunListener {

    private static final Logger log = LogManager.getLogger(CloudtApplicationRunListener.class);

    private final SpringApplication springApplication;

    /**
     * Static, so a second SpringApplication started in the same JVM does not log its startup
     * details again.
     */
    private static final AtomicBoolean READY = new AtomicBoolean(false);

    public CloudtApplicationRunListener(SpringApplication springApplication, String[] args) {
        this.springApplication = springApplication;
    }

    @Override
    public void ready(ConfigurableApplicationContext context, Duration timeTaken) {
        logStartedInfo(timeTaken);
    }

    private void logStartedInfo(Duration timeTaken) {

        // The plain get() check comes first so that the reflective lookup is skipped once logging
        // has already happened. compareAndSet then lets only one caller through.
        if (!READY.get() && supportLogStartInfo() && READY.compareAndSet(false, true)) {

            log.info("系统启动完成，耗时：{}s！", timeTaken.toSeconds());

            String javaDocUri = generateJavaDocUri();
            if (StringUtils.hasText(javaDocUri)) {
                log.info("可访问API：{}", javaDocUri);
            }

        }
    }

    /**
     * The knife4j path takes precedence over the static doc page. Null means neither is available,
     * and no URL is logged.
     */
    private String generateJavaDocUri() {

        String uriPrefix = obtainUriPrefix();

        String uri = javaDocUriForSwagger();
        if (StringUtils.hasText(uri)) {
            return uriPrefix + uri;
        }

        uri = javaDocUriForSmartDoc();
        if (StringUtils.hasText(uri)) {
            return uriPrefix + uri;
        }

        return null;
    }

    private String obtainUriPrefix() {

        String contextPath = obtainContextPath();

        String prefix = uriPrefixForDubbo();
        if (StringUtils.hasText(prefix)) {
            return prefix + contextPath;
        }

        String ip = NetUtil.getLocalhostStr();
        Integer port = SpringContextHolder.getProperty(
                "server.port",
                Integer.class,
                8080
        );
        return "http://" + ip + ":" + port + contextPath;
    }

    /**
     * Normalizes the context path to have exactly one leading slash and no trailing slash, so
     * "api/" becomes "/api". A missing or blank path becomes the empty string.
     */
    private String obtainContextPath() {

        String contextPath = SpringContextHolder.getProperty(
                "server.servlet.context-path"
        );
        if (!StringUtils.hasText(contextPath)) {
            return "";
        }
        if (!contextPath.startsWith("/")) {
            contextPath = "/" + contextPath;
        }
        if (contextPath.endsWith("/")) {
            contextPath = contextPath.substring(0, contextPath.length() - 1);
        }
        return contextPath;
    }

    /**
     * Returns null when DUBBO_IP_TO_REGISTRY is blank, which makes the caller fall back to the
     * local address.
     */
    private String uriPrefixForDubbo() {

        // Dubbo注册的ip和端口
        String ip = SpringContextHolder.getProperty(
                "DUBBO_IP_TO_REGISTRY"
        );
        if (!StringUtils.hasText(ip)) {
            return null;
        }
        Integer port = SpringContextHolder.getProperty(
                "DUBBO_PORT_TO_REGISTRY",
                Integer.class,
                20880
        );

        String applicationName = SpringContextHolder.getApplicationName();

        return "http://" + ip + ":" + port + "/" + applicationName;
    }

    private String javaDocUriForSwagger() {

        String uri = "/doc.html";

        boolean enabled = SpringContextHolder.getProperty(
                "knife4j.enable",
                Boolean.class,
                false
        );
        if (enabled) {
            return uri;
        }
        return null;
    }

    /**
     * The page counts as present only when the classpath resource exists, and the URL path is
     * mapped to the same location without the static folder.
     */
    private String javaDocUriForSmartDoc() {

        String location = "classpath:static/doc/index.html";
        Resource index = SpringContextHolder.getResource(location);
        if (index != null && index.exists()) {
            return "/doc/index.html";
        }
        return null;
    }

    /**
     * Reads SpringApplication's private logStartupInfo field so that this summary follows the same
     * on or off setting as Spring's own startup log. A missing field or an access failure yields
     * false, which suppresses the summary.
     */
    @SuppressWarnings({"ReassignedVariable", "ConstantConditions"})
    private boolean supportLogStartInfo() {

        try {

            String fieldName = "logStartupInfo";
            Field field = ReflectionUtils.findField(
                    SpringApplication.class,
                    fieldName
            );

            if (field == null) {
                log.error("not found field 'logStartupInfo' in SpringApplication !");
                return false;
            }

            boolean canAccess = field.canAccess(springApplication);
            // When access had to be forced, accessibility is turned off again after the read.
            if (!canAccess) {
                field.setAccessible(true);
                boolean result = field.getBoolean(springApplication);
                field.setAccessible(false);
                return result;
            } else {
                return field.getBoolean(springApplication);
            }

        } catch (IllegalAccessException e) {
            log.error("obtain logStartupInfo fail：", e);
            return false;
        }
    }

    /**
     * Uses 8080 when the server properties carry no port.
     */
    private int getPort(ServerProperties serverProperties) {
        return Objects.requireNonNullElse(serverProperties.getPort(), 8080);
    }

    /**
     * Strips every leading and trailing slash and adds one leading slash, so "/api/" becomes
     * "/api".
     */
    private String getContextPath(ServerProperties serverProperties) {
        String contextPath = serverProperties.getServlet().getContextPath();
        if (!StringUtils.hasText(contextPath)) {
            return "";
        }
        return "/" + CharSequenceUtil.strip(contextPath, "/");
    }

}
