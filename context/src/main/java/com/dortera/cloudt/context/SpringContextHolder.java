package com.dortera.cloudt.context;

import com.dortera.yst.common.exception.BusinessException;

import java.io.IOException;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 存储IOC容器，提供各种方式获取bean
 */
public class SpringContextHolder {

    private static final Logger log = LogManager.getLogger(SpringContextHolder.class);

    /**
     * Holds the one shared context; it stays null until setApplicationContext runs, and accessors
     * that reach it then throw IllegalStateException.
     */
    private static ApplicationContext applicationContext;

    private SpringContextHolder() {
    }

    /**
     * 根据bean类型获取bean
     *
     * @param clazz   bean类型
     * @param <T>     bean类型
     * @return bean
     */
    public static <T> T getBean(Class<T> clazz) {
        assertContextInjected();
        Assert.notNull(clazz, "bean类型为空");
        return applicationContext.getBean(clazz);
    }

    /**
     * 根据bean名称获取bean
     *
     * @param name  bean名称
     * @return bean
     */
    public static Object getBean(String name) {
        assertContextInjected();
        Assert.hasText(name, "bean名称为空");
        return applicationContext.getBean(name);
    }

    /**
     * 根据bean名称和类型获取bean
     *
     * @param name   bean名称
     * @param clazz  bean类型
     * @param <T>    bean类型
     * @return bean
     */
    public static <T> T getBean(String name, Class<T> clazz) {
        assertContextInjected();
        Assert.hasText(name, "bean名称为空");
        Assert.notNull(clazz, "bean类型为空");
        return applicationContext.getBean(name, clazz);
    }

    /**
     * 根据bean类型获取所有实现类
     *
     * @param clazz   bean类型
     * @param <T>     bean类型
     * @return 多个实现类
     */
    public static <T> Map<String, T> getBeans(Class<T> clazz) {
        assertContextInjected();
        Assert.notNull(clazz, "bean类型为空");
        return applicationContext.getBeansOfType(clazz);
    }

    /**
     * 获取对象，用于判断是否存在对应的对象
     *
     * @param clazz 类型
     * @return 用于判断的对象
     */
    public static <T> ObjectProvider<T> getObjectProvider(Class<T> clazz) {
        assertContextInjected();
        Assert.notNull(clazz, "bean类型为空");
        return applicationContext.getBeanProvider(clazz);
    }

    /**
     * 从Envirionment获取属性值
     *
     * @param key  属性名
     * @return 属性值
     */
    public static String getProperty(String key) {
        return getProperty(key, String.class, null);
    }

    /**
     * 从Envirionment获取属性值
     *
     * @param key          属性名
     * @param defaultValue 默认值
     * @return 属性值，当属性值为空或空字符串时，返回默认值
     */
    public static String getProperty(String key, String defaultValue) {
        return getProperty(key, String.class, defaultValue);
    }

    /**
     * 从Envirionment获取属性值
     *
     * @param key        属性名
     * @param valueType  值类型
     * @param <T>        值类型
     * @return 属性值
     */
    public static <T> T getProperty(String key, Class<T> valueType) {
        return getProperty(key, valueType, null);
    }

    /**
     * 从Envirionment获取属性值
     *
     * @param key        属性名
     * @param valueType  值类型
     * @param <T>        值类型
     * @return 属性值，当属性值为空或空字符串时，返回默认值
     */
    public static <T> T getProperty(String key, Class<T> valueType, T defaultValue) {
        Assert.hasText(key, "key为空");
        Assert.notNull(valueType, "值类型为空");

        // Environment comes through getBean, so property lookups also fail with
        // IllegalStateException before the context is set.
        final Environment environment = SpringContextHolder.getBean(Environment.class);
        T value = environment.getProperty(key, valueType);

        // With no default, the raw value is returned, so an empty string stays an empty string,
        // not null.
        if (defaultValue == null) {
            return value;
        }

        if (value == null) {
            return defaultValue;
        }

        // The blank check applies only to String results; other types return whatever conversion
        // produced, e.g. key "a" = "" gives the default, but Integer conversion of a set value is
        // returned as is.
        if (value instanceof String) {
            if (!StringUtils.hasText((String) value)) {
                return defaultValue;
            }
        }

        return value;
    }

    /**
     * 获取资源
     *
     * @param location 路径，可以用spring表达式：classpath/file
     * @return 资源
     */
    public static Resource getResource(String location) {
        // The argument is checked before the context, so a blank location fails with
        // IllegalArgumentException even when no context is set.
        Assert.hasText(location, "location为空");
        assertContextInjected();

        return applicationContext.getResource(location);
    }

    /**
     * 获取资源文件
     *
     * @param locationPattern 路径，可用spring表达式：classpath*：xxx，multiple resource
     * @return 资源
     */
    public static Resource[] getResources(String locationPattern) {
        Assert.hasText(locationPattern, "locationPattern为空");
        assertContextInjected();

        try {
            return applicationContext.getResources(locationPattern);
        } catch (IOException e) {
            // IOException is wrapped so callers need no checked handling; the message keeps the
            // pattern for tracing.
            throw new BusinessException("获取资源文件【" + locationPattern + "】失败", e);
        }
    }



    /**
     * 获取服务名称
     *
     * @return 服务名称
     */
    public static String getApplicationName() {
        // Null when spring.application.name is not set.
        return getProperty("spring.application.name");
    }

    /**
     * 给指定对象注入属性
     *
     * @param bean  bean
     */
    public static void autowireBean(Object bean) {
        Assert.notNull(bean, "对象为空");
        assertContextInjected();
        applicationContext.getAutowireCapableBeanFactory().autowireBean(bean);
    }


    /**
     * Package-private so only code in this package can set the context; a later call replaces the
     * earlier one.
     */
    static void setApplicationContext(ApplicationContext applicationContext) {
        SpringContextHolder.applicationContext = applicationContext;
    }

    private static void assertContextInjected() {
        if (applicationContext == null) {
            throw new IllegalStateException("请先设置applicationContext.");
        }
    }


}
