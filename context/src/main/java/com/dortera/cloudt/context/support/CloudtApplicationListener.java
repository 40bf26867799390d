/*
 * Logs the startup time and a local API documentation URL once a Spring Boot application context
 * that has a parent context has started. The URL is built from the ServerProperties bean's port
 * and servlet context path.
 */
package com.dortera.cloudt.context.support;

import cn.hutool.core.text.CharSequenceUtil;

import java.time.Duration;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.StringUtils;

/**
 * 启动事件监听器
 */
@Slf4j
public class CloudtApplicationListener implements SpringApplicationRunListener {

  /**
   * Spring Boot creates run listeners reflectively through this constructor signature; both
   * arguments are ignored.
   */
  public CloudtApplicationListener(final SpringApplication springApplication, final String[] args) {

  }

  @Override
  public void started(final ConfigurableApplicationContext context, final Duration timeTaken) {
    // A context without a parent returns here and logs nothing.
    if (context.getParent() == null) {
      return;
    }
    logStartedInfo(context, timeTaken);
  }

  private void logStartedInfo(final ConfigurableApplicationContext context, final Duration timeTaken) {
    // toSeconds truncates, so 2.9 seconds logs as 2.
    log.info("系统启动完成，用时：{}s", timeTaken.toSeconds());
    ServerProperties serverProperties = context.getBean(ServerProperties.class);
    log.info("访问API：http://127.0.0.1:{}{}/doc/index.html", getPort(serverProperties), getContextPath(serverProperties));
  }

  private int getPort(final ServerProperties serverProperties) {
    // An unset port falls back to 8080.
    return Objects.requireNonNullElse(serverProperties.getPort(), 8080);
  }

  private String getContextPath(final ServerProperties serverProperties) {
    String contextPath = serverProperties.getServlet().getContextPath();
    // A null or blank context path yields an empty string, giving a URL ending in
    // "/doc/index.html".
    if (!StringUtils.hasText(contextPath)) {
      return "";
    }

    // strip removes leading and trailing slashes before one is prepended, so "/api/" becomes
    // "/api".
    return "/" + CharSequenceUtil.strip(contextPath, "/");
  }
}
