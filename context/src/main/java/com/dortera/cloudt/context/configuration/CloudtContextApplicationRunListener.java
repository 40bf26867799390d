/*
 * Listens for the application starting event and installs the shared bean name generator on the
 * SpringApplication before any context is prepared.
 */
package com.dortera.cloudt.context.configuration;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.event.ApplicationStartingEvent;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.SmartApplicationListener;

@Configuration(proxyBeanMethods = false)
public class CloudtContextApplicationRunListener implements SmartApplicationListener {

  @Override
  public boolean supportsEventType(Class<? extends ApplicationEvent> eventType) {
    // This checks the reverse direction, so it matches ApplicationStartingEvent and its supertypes
    // such as ApplicationEvent.
    return eventType.isAssignableFrom(ApplicationStartingEvent.class);
  }

  @Override
  public void onApplicationEvent(ApplicationEvent event) {
    // The type check is still needed because a supertype match can deliver other events here.
    if (event instanceof ApplicationStartingEvent) {
      onApplicationStarting((ApplicationStartingEvent) event);
    }
  }

  private void onApplicationStarting(ApplicationStartingEvent event) {
    SpringApplication application = event.getSpringApplication();
    application.setBeanNameGenerator(CloudtBeanNameGenerator.INSTANCE);
  }

}
