/*
 * Holds one loaded provider together with facts derived from its class: whether it came from a
 * classes directory or a library, its sort order, and whether it is primary. The constructor runs
 * all of this analysis at once, and the order of the steps matters because the default order
 * depends on the source. It also tries to inject Spring dependencies into the provider, and it
 * logs rather than fails when that does not work.
 */
package com.dortera.cloudt.context.spi.support;

import com.dortera.cloudt.context.SpringContextHolder;
import com.dortera.yst.common.annotation.context.spi.Spi;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Primary;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.OrderUtils;
import org.springframework.lang.NonNull;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

class ProviderWrapper<T> {
    private static final Logger log = LogManager.getLogger(ProviderWrapper.class);
    private final T provider;
    private final Spi spi;
    private final Class<?> clazz;

    private Source source = Source.LIB;
    private int order = 0;
    private boolean primary = false;

    ProviderWrapper(final @NonNull T provider, final Spi spi) {
        this.provider = provider;
        this.spi = spi;
        this.clazz = provider.getClass();
        analyze();
    }

    /**
     * 分析信息
     */
    private void analyze() {
        // analyzeSource must run before analyzeOrder, which falls back to 1 only for
        // Source.CLASSES.
        analyzeSource();
        analyzeOrder();
        analyzePrimary();
        autowiredBean();
    }

    /**
     * 分析来源
     */
    private void analyzeSource() {
        // A missing resource becomes the string "null", which leaves the source as LIB.
        String path = String.valueOf(clazz.getResource(ClassUtils.getClassFileName(clazz)));
        String sourceType = "/classes/";
        if (path.contains(sourceType)) {
            source = Source.CLASSES;
            return;
        }
    }

    /**
     * 分析排序
     * <p>
     * 1、分析spring的order注解或者ordered接口
     * <p>
     * 2、如果是源码，则默认给1
     */
    private void analyzeOrder() {
        Integer sort = obtainOrderForSpring();
        if (sort != null) {
            order = sort;
            return;
        }
        if (source == Source.CLASSES) {
            order = 1;
        }
    }

    /**
     * 分析默认
     * <p>
     * Spi注解优先，Spi配置了primary则忽略Primary注解
     */
    private void analyzePrimary() {
        // When the Spi annotation configures a primary, the flag stays false here and
        // ProviderInstanceHolder.dealSpiPrimary sets it on the named class instead.
        if (spi != null && StringUtils.hasText(spi.primary())) {
            return;
        }
        Primary annoPrimary = SpiUtil.obtainAnnotationSingle(clazz, Primary.class);
        primary = annoPrimary != null;
    }

    /**
     * 装配bean
     */
    private void autowiredBean() {
        try {
            // Exceptions are caught and logged, so a provider whose dependencies cannot be wired
            // still stays in the list.
            SpringContextHolder.autowireBean(provider);
        } catch (Exception e) {
            log.warn("装配bean【" + clazz.getName() + "】依赖失败：", e);
        }
    }

    /**
     * 获取Spring排序信息
     */
    private Integer obtainOrderForSpring() {
        // 注解
        Integer sort = OrderUtils.getOrder(clazz);
        // An @Order annotation takes precedence over the Ordered interface; for example, a class
        // annotated with order 5 whose getOrder() returns 10 gets 5.
        if (sort != null) {
            return sort;
        }
        // 接口
        if (Ordered.class.isAssignableFrom(clazz)) {
            return ((Ordered) provider).getOrder();
        }
        return null;
    }

    public Object getProvider() {
        return provider;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    public Source getSource() {
        return source;
    }

    public int getOrder() {
        return order;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

}
