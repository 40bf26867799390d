// Stand-in: the platform's Elasticsearch configuration class, named only by @ConditionalOnClass guards.
// Compile-time only (optional dependency), so at run time the guard finds no Elasticsearch.
package com.dortera.boot.autoconfigure.elasticsearch.config;

public class ElasticsearchConfiguration {
}
