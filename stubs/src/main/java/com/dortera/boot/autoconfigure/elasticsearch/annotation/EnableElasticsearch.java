// Stand-in: the platform's Elasticsearch starter annotation, which the authorization server names only as a guard.
package com.dortera.boot.autoconfigure.elasticsearch.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface EnableElasticsearch {

    String[] basePackages() default {};
}
