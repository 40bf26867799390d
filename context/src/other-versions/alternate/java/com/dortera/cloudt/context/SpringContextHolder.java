package com.dortera.cloudt.context;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Spring上下文管理
 *
 */
public class SpringContextHolder {

  private static final Logger log = LogManager.getLogger(SpringContextHolder.class);

  /**
   * Null until setApplicationContext runs; every lookup throws IllegalStateException before that.
   */
  private static ApplicationContext applicationContext;

  private SpringContextHolder() {
  }

  /**
   * 从静态变量applicationContext中取得Bean.
   *
   * @param clazz   获取bean的类型
   * @param <T>     泛型
   * @return Bean
   */
  public static <T> T getBean(final Class<T> clazz) {
    assertContextInjected();
    Assert.notNull(clazz, "bean类型为空");
    return applicationContext.getBean(clazz);
  }

  /**
   * 从静态变量applicationContext中取得Bean.
   *
   * @param name bean名称
   * @return bean
   */
  public static Object getBean(final String name) {
    assertContextInjected();
    Assert.hasText(name, "bean名称为空");
    return applicationContext.getBean(name);
  }

  /**
   * 从静态变量applicationContext中取得Bean.
   *
   * @param name bean名称
   * @param clazz bean类型
   * @param <T> 泛型
   * @return bean
   */
  public static <T> T getBean(final String name, final Class<T> clazz) {
    assertContextInjected();
    Assert.hasText(name, "bean名称为空");
    Assert.notNull(clazz, "bean类型为空");
    return applicationContext.getBean(name, clazz);
  }

  /**
   * 从静态变量applicationContext中取得指定类型的所有Bean.
   * 
   * @param clazz 获取bean的类型
   * @param <T> 泛型
   * @return bean列表
   */
  public static <T> Map<String, T> getBeans(final Class<T> clazz) {
    assertContextInjected();
    Assert.notNull(clazz, "bean类型为空");
    return applicationContext.getBeansOfType(clazz);
  }

  /**
   * 从静态变量applicationContext中取得Bean的ObjectProvider.
   *
   * @param clazz   获取bean的类型
   * @param <T>     泛型
   * @return ObjectProvider
   */
  public static <T> ObjectProvider<T> getObjectProvider(final Class<T> clazz) {
    assertContextInjected();
    Assert.notNull(clazz, "bean类型为空");
    return applicationContext.getBeanProvider(clazz);
  }


  /**
   * 获取配置文件中的属性值
   *
   * @param key 属性key
   * @return 属性值
   */
  public static String getProperty(String key) {
    return getProperty(key, String.class, null);
  }

  /**
   * 获取配置文件中的属性值
   *
   * @param key 属性key
   * @param defaultValue 默认值
   * @return 属性值
   */
  public static String getProperty(String key, String defaultValue) {
    return getProperty(key, String.class, defaultValue);
  }

  /**
   * 获取配置文件中的属性值
   *
   * @param key 属性key
   * @param valueType 属性类型
   * @return 属性值
   */
  public static <T> T getProperty(String key, Class<T> valueType) {
    return getProperty(key, valueType, null);
  }

  /**
   * 获取配置文件中的属性值
   *
   * @param key 属性key
   * @param valueType 属性类型
   * @param defaultValue 默认值
   * @return 属性值
   */
  public static <T> T getProperty(String key, Class<T> valueType, T defaultValue) {
    Assert.hasText(key, "key为空");
    Assert.notNull(valueType, "值类型为空");
    // Environment is fetched on every call, so this also throws IllegalStateException when no
    // context is set.
    Environment environment = SpringContextHolder.getBean(Environment.class);
    T value = environment.getProperty(key, valueType);
    // Without a default, the raw value is returned, including null and blank strings.
    if (defaultValue == null) {
      return value;
    }
    if (value == null) {
      return defaultValue;
    }
    // With a default, blank strings count as missing: a value of "  " returns defaultValue.
    if (value instanceof String) {
      String s = (String) value;
      if (!StringUtils.hasText(s)) {
        return defaultValue;
      }
    }
    return value;
  }

  /**
   * 自动注入bean
   *
   * @param bean 需要自动注入的bean
   */
  public static void autowireBean(Object bean) {
    // The bean is checked before the context, so a null bean fails even when no context is set.
    Assert.notNull(bean, "对象为空");
    assertContextInjected();
    applicationContext.getAutowireCapableBeanFactory().autowireBean(bean);
  }

  /**
   * Package-private, so the context can only be installed from this package; a later call replaces
   * the previous context.
   */
  static void setApplicationContext(ApplicationContext context) {
    applicationContext = context;
  }

  private static void assertContextInjected() {
    if (applicationContext == null) {
      throw new IllegalStateException("请先设置applicationContext.");
    }
  }

}
