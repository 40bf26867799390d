/*
 * Provides one shared bean name generator that keeps the fully qualified naming inherited from its
 * Spring parent class.
 */
package com.dortera.cloudt.context.configuration;

import org.springframework.context.annotation.FullyQualifiedAnnotationBeanNameGenerator;

/**
 * 定义面向SpringBoot开发的标准化的Bean名称
 *
 * @see FullyQualifiedAnnotationBeanNameGenerator
 */
public class CloudtBeanNameGenerator extends FullyQualifiedAnnotationBeanNameGenerator {

  public static final CloudtBeanNameGenerator INSTANCE = new CloudtBeanNameGenerator();
}
