/*
 * Sets up the Redis beans so that every key the application writes carries a common prefix. The
 * prefix comes from the configured properties plus an optional RedisKeyPrefix bean. One
 * CacheKeyGenerator builds that prefix and is shared by two users: the RedisTemplate's String key
 * serializer and the primary RedisCacheManager's cache-name prefix. A default RedisWrapper runs
 * Redis calls and turns any failure into a RuntimeException. RedisUtils is built on the template
 * only when no other RedisUtils bean exists.
 */
package com.dortera.cloudt.context.redis;

import com.dortera.yst.common.config.cache.CacheKeyGenerator;
import com.dortera.yst.common.util.RedisUtils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cache.CacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.cache.RedisCacheWriter;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.util.StringUtils;

@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(CloudtRedisProperties.class)
@ConditionalOnClass(RedisTemplate.class)
public class CloudtRedisAutoConfiguration {

    private static final Logger log = LogManager.getLogger(CloudtRedisAutoConfiguration.class);

    private final CloudtRedisProperties cloudtRedisProperties;

    public CloudtRedisAutoConfiguration(CloudtRedisProperties cloudtRedisProperties) {
        this.cloudtRedisProperties = cloudtRedisProperties;
    }

    @Bean
    @ConditionalOnMissingBean(RedisWrapper.class)
    public RedisWrapper redisWrapper() {
        log.info("初始化默认redisWrapper");
        // The default wrapper invokes the callable directly and ignores the second argument. Any
        // exception, including unchecked ones, is logged and rethrown wrapped in a new
        // RuntimeException.
        return (callable, ignored) -> {
           try {
               return callable.call();
           } catch (Exception e) {
               log.error("redis调用失败", e);
               throw new RuntimeException("执行redis调用失败", e);
           }
        };
    }


    @Bean
    public CacheKeyGenerator redisCacheKeyGenerator(ObjectProvider<RedisKeyPrefix> redisKeyPrefixObjectProvider) {
        // The RedisKeyPrefix bean is resolved once, at bean creation. The properties prefix is
        // re-read on every call to the lambda.
        RedisKeyPrefix redisKeyPrefix = redisKeyPrefixObjectProvider.getIfAvailable();
        // Builds "propertiesPrefix:" and then "keyPrefix:" in that order, skipping whichever is
        // absent. For example, prefix "app" with a RedisKeyPrefix returning "t1" turns key "user"
        // into "app:t1:user".
        return (key) -> {
            String pre = "";
            if (StringUtils.hasText(cloudtRedisProperties.getPrefix())) {
                pre = cloudtRedisProperties.getPrefix() + ":";
            }
            if (redisKeyPrefix != null) {
                pre = pre + redisKeyPrefix.getKeyPrefix() + ":";
            }
            // A key that already starts with the full prefix is returned as is. This means keys
            // read back from Redis, which still carry the prefix, are not prefixed twice when
            // passed in again.
            if (key.indexOf(pre) == 0) {
                return key;
            }
            return pre + key;
        };
    }

    /**
     * Keys and hash keys go through the prefixing serializer, while values and hash values use JDK
     * serialization. Stored values must therefore be Serializable.
     */
    @Bean
    public RedisTemplate redisTemplate(RedisConnectionFactory redisConnectionFactory, CacheKeyGenerator cacheKeyGenerator) {
        // 自定义template
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        // 自定义序列化器，支持key前缀
        RedisSerializer<String> redisSerializer = redisSerializer(cacheKeyGenerator);
        // 设置连接工厂
        template.setConnectionFactory(redisConnectionFactory);

        // key序列化方式;
        template.setKeySerializer(redisSerializer);
        // hash的key也采用同样的序列化方式
        template.setHashKeySerializer(redisSerializer);

        // value均使用JDK序列化方式
        template.setValueSerializer(new JdkSerializationRedisSerializer());
        template.setHashValueSerializer(new JdkSerializationRedisSerializer());
        return template;
    }

    @Bean
    @ConditionalOnMissingBean
    public RedisUtils redisUtils(RedisTemplate<String, Object> redisTemplate) {
        return new RedisUtils(redisTemplate);
    }

    /**
     * Marked primary so that cache annotations use this manager. Each cache name is prefixed
     * through the same generator and followed by "::", so cache "user" under the example above
     * stores entries under "app:t1:user::". Null results are not cached.
     */
    @Bean
    @Primary
    public CacheManager redisCacheManager(RedisConnectionFactory redisConnectionFactory, CacheKeyGenerator cacheKeyGenerator) {
        return new RedisCacheManager(
                RedisCacheWriter.lockingRedisCacheWriter(redisConnectionFactory),
                RedisCacheConfiguration.defaultCacheConfig()
                        .disableCachingNullValues()
                        .computePrefixWith(cacheName -> cacheKeyGenerator.computeKey(cacheName) + "::")
        );
    }

    private RedisSerializer<String> redisSerializer(CacheKeyGenerator cacheKeyGenerator) {

        return new RedisSerializer<>() {

            private final Charset charset = StandardCharsets.UTF_8;

            // Reading returns the stored bytes as a UTF-8 string with the prefix still attached,
            // because nothing strips it.
            @Override
            public String deserialize(byte[] bytes) {
                if (bytes == null) {
                    return null;
                }
                return new String(bytes, charset);
            }

            @Override
            public byte[] serialize(String key) {

                // A null key becomes an empty byte array rather than being prefixed.
                if (key == null) {
                    return new byte[0];
                }

                key = cacheKeyGenerator.computeKey(key);
                return key.getBytes(charset);
            }
        };
    }

}
