package com.dortera.cloudt.context;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Static holder: every bean lookup throws IllegalStateException until setApplicationContext has
 * been called.
 */
public class SpringContextHolder {
    private SpringContextHolder() { }

    private static final Logger log = LogManager.getLogger(SpringContextHolder.class);

    private static ApplicationContext applicationContext;

    /**
     * 从静态变量中的 ApplicationContext 取得Bean
     *
     * @param clazz 类型
     * @param <T>   泛型
     * @return 类型
     */
    public static <T> T getBean(Class<T> clazz) {
        assertContextInjected();
        Assert.notNull(clazz, "bean类型为空");
        return applicationContext.getBean(clazz);
    }

    /**
     * 从静态变量中的 ApplicationContext 取得Bean
     *
     * @param name 名称
     * @return 对象
     */
    public static Object getBean(String name) {
        assertContextInjected();
        Assert.hasText(name, "bean名称为空");
        return applicationContext.getBean(name);
    }

    /**
     * 从静态变量中的 ApplicationContext 取得Bean
     *
     * @param name  名称
     * @param clazz 类型
     * @param <T>   泛型
     * @return 类型
     */
    public static <T> T getBean(String name, Class<T> clazz) {
        assertContextInjected();
        Assert.hasText(name, "bean名称为空");
        Assert.notNull(clazz, "bean类型为空");
        return applicationContext.getBean(name, clazz);
    }

    /**
     * 取得BEANs
     *
     * @param clazz 类型
     * @param <T>   泛型
     * @return 列表
     */
    public static <T> Map<String, T> getBeans(Class<T> clazz) {
        assertContextInjected();
        Assert.notNull(clazz, "bean类型为空");

        return applicationContext.getBeansOfType(clazz);
    }

    /**
     * 获取变量
     *
     * @param key key
     * @return value
     */
    public static String getProperty(String key) {
        return getProperty(key, String.class, null);
    }

    /**
     * 获取变量
     *
     * @param key          key
     * @param defaultValue defaultValue
     * @return value
     */
    public static String getProperty(String key, String defaultValue) {
        return getProperty(key, String.class, defaultValue);
    }

    /**
     * 获取变量
     *
     * @param key       key
     * @param valueType 值类型
     * @param <T>       T
     * @return 值
     */
    public static <T> T getProperty(String key, Class<T> valueType) {
        return getProperty(key, valueType, null);
    }

    /**
     * 获取变量
     *
     * @param key          key
     * @param valueType    valueType
     * @param defaultValue defaultValue
     * @param <T>          T
     * @return value
     */
    public static <T> T getProperty(String key, Class<T> valueType, T defaultValue) {
        // A blank String counts as missing only when a default is given. For example, a key set to
        // "  " returns "x" with default "x", but returns "  " with no default.
        Assert.hasText(key, "key为空");
        Assert.notNull(valueType, "值类型为空");

        // Going through getBean means property reads also fail until the context is injected.
        Environment environment = getBean(Environment.class);
        T value = environment.getProperty(key, valueType);
        // With no default, the raw value is returned, which may be null or blank.
        if (defaultValue == null) {
            return value;
        }
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof String && !StringUtils.hasText((String) value)) {
            return defaultValue;
        }
        return value;
    }

    /**
     * 注入对象
     *
     * @param bean Object
     */
    public static void autowireBean(Object bean) {
        // The null check comes first, so a null bean fails with IllegalArgumentException even when
        // no context is set.
        Assert.notNull(bean, "对象为空");

        assertContextInjected();
        applicationContext.getAutowireCapableBeanFactory().autowireBean(bean);
    }

    /**
     * 注入Context到静态变量中.
     *
     * @param applicationContext ApplicationContext
     */
    static void setApplicationContext(ApplicationContext applicationContext) {
        // There is no null check, so passing null puts the holder back in the not-injected state.
        SpringContextHolder.applicationContext = applicationContext;
    }

    private static void assertContextInjected() {
        if (applicationContext == null) {
            throw new IllegalStateException("请先设置applicationContext.");
        }
    }

}
