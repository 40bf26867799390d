package com.dortera.cloudt.context.spi.support;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortera.cloudt.context.redis.CloudtRedisProperties;

import org.junit.jupiter.api.Test;

/**
 * 实现的来源按其类文件所在位置判断
 */
class ProviderWrapperTest {

    @Test
    void sourceFollowsTheProviderClassLocation() {
        // 项目classes目录中的类为源码，默认排序1；其它来源（如JDK、jar）为0
        ProviderWrapper<Object> project = new ProviderWrapper<>(new CloudtRedisProperties(), null);
        assertThat(project.getSource()).isEqualTo(Source.CLASSES);
        assertThat(project.getOrder()).isEqualTo(1);
        // StringBuilder loads from the JDK, not the project's classes directory, so it counts as
        // LIB.
        assertThat(new ProviderWrapper<Object>(new StringBuilder(), null).getSource()).isEqualTo(Source.LIB);
    }
}
