/*
 * Defines a deprecated Spring Boot auto-configuration that builds Redisson clients from the
 * `redis.*` properties. It applies only when Redisson and Spring Data Redis are on the classpath
 * and `dortera.redis.redisson.enabled` is `false` or missing. It is ordered before Spring Boot's
 * Redis and Redisson starters. One property switch creates a primary cluster client plus a Spring
 * Data `RedisConnectionFactory` that wraps it, and a second switch creates three independent
 * single-server clients.
 */
package com.dortera.cloudt.context.redis.redisson;

import cn.hutool.core.util.StrUtil;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.redisson.config.TransportMode;
import org.redisson.spring.data.connection.RedissonConnectionFactory;
import org.redisson.spring.starter.RedissonAutoConfiguration;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisOperations;

/**
 * redisson 配置
 *
 */
@AutoConfiguration(
	before = {RedisAutoConfiguration.class, RedissonAutoConfiguration.class})
@ConditionalOnClass({Redisson.class, RedisOperations.class})
@ConditionalOnProperty(prefix = "dortera.redis.redisson", name = "enabled", havingValue = "false", matchIfMissing = true)
@Deprecated(since = "2.0", forRemoval = true)
public class RedissonConfig {
	private static final Logger log = LogManager.getLogger(RedissonConfig.class);

	// The log line appears only when the class-level conditions have matched, so it shows that
	// this configuration, and not only the newer one, is active.
	public RedissonConfig() {
		log.info("初始化旧的redisson配置！");
	}

	// The `#{null}` default leaves the field null when the property is absent, and
	// `StrUtil.isBlank` treats null the same as an empty or whitespace value.
	@Value("${redis.redisson-cluster-config.nodes:#{null}}")
	private String nodes;

	@Value("${redis.redisson-cluster-config.password:#{null}}")
	private String password;

	// One database index is shared by all three single-server clients, and it defaults to 0 when
	// the property is not set.
	@Value("${redis.redlock-instance-config.database:#{0}}")
	private int database;

	// Each host is passed to `setAddress` unchanged, so it must already be in the address form
	// Redisson accepts.
	@Value("${redis.redlock-instance-config.node0.host:#{null}}")
	private String node0Host;

	@Value("${redis.redlock-instance-config.node0.password:#{null}}")
	private String node0Password;

	@Value("${redis.redlock-instance-config.node1.host:#{null}}")
	private String node1Host;

	@Value("${redis.redlock-instance-config.node1.password:#{null}}")
	private String node1Password;

	@Value("${redis.redlock-instance-config.node2.host:#{null}}")
	private String node2Host;

	@Value("${redis.redlock-instance-config.node2.password:#{null}}")
	private String node2Password;

	// Up to four `RedissonClient` beans can exist, so `@Primary` makes this one the default for
	// injection points without a qualifier.
	@Primary
	@Bean("cluster_redis_client")
	@ConditionalOnProperty(prefix = "redis.redisson-cluster-config", name = "enabled", havingValue = "true")
	public RedissonClient initRedissonClient() {
		// When no nodes are configured, the bean falls back to Redisson's default configuration
		// after logging a warning, rather than stopping startup.
		if (StrUtil.isBlank(nodes)) {
			log.warn("加载redission配置失败");
			return Redisson.create();
		}
		Config config = new Config();
		config.setTransportMode(TransportMode.NIO);
		// The address list is split on commas and each part is stripped, so a value of two entries
		// with a space after the comma yields two clean addresses.
		config.useClusterServers()
			.addNodeAddress(Arrays.stream(nodes.split(",")).map(String::strip).toArray(String[]::new))
			.setPassword(password)
			.setScanInterval(3000)
			.setSubscriptionConnectionPoolSize(25)
			.setSlaveConnectionMinimumIdleSize(16)
			.setSlaveConnectionPoolSize(32)
			.setMasterConnectionMinimumIdleSize(16)
			.setMasterConnectionPoolSize(32)
			.setConnectTimeout(20000)
			.setTimeout(5000)
			.setRetryInterval(3000);
		return Redisson.create(config);
	}


	// The three single-server beans differ only in host and password, and they share pool sizes,
	// timeouts and the database index, so a tuning change normally belongs in all three.
	@Bean("redis_single_client0")
	@ConditionalOnProperty(prefix = "redis.redlock-instance-config", name = "enabled", havingValue = "true")
	public RedissonClient initRedissonClientSingle0() {
		// As with the cluster client, a blank host falls back to the default configuration and
		// does not fail.
		if (StrUtil.isBlank(node0Host)) {
			log.warn("加载redission配置node0失败");
			return Redisson.create();
		}
		Config config = new Config();
		config.useSingleServer()
			.setAddress(node0Host)
			.setPassword(node0Password)
			.setSubscriptionConnectionPoolSize(25)
			.setConnectionMinimumIdleSize(16)
			.setConnectionPoolSize(32)
			.setConnectTimeout(20000)
			.setTimeout(5000)
			.setRetryInterval(3000)
			.setDatabase(database);
		return Redisson.create(config);
	}

	@Bean("redis_single_client1")
	@ConditionalOnProperty(prefix = "redis.redlock-instance-config", name = "enabled", havingValue = "true")
	public RedissonClient initRedissonClientSingle1() {
		if (StrUtil.isBlank(node1Host)) {
			log.warn("加载redission配置node1失败");
			return Redisson.create();
		}
		Config config = new Config();
		config.useSingleServer()
			.setAddress(node1Host)
			.setPassword(node1Password)
			.setSubscriptionConnectionPoolSize(25)
			.setConnectionMinimumIdleSize(16)
			.setConnectionPoolSize(32)
			.setConnectTimeout(20000)
			.setTimeout(5000)
			.setRetryInterval(3000)
			.setDatabase(database);
		return Redisson.create(config);
	}

	@Bean("redis_single_client2")
	@ConditionalOnProperty(prefix = "redis.redlock-instance-config", name = "enabled", havingValue = "true")
	public RedissonClient initRedissonClientSingle2() {
		if (StrUtil.isBlank(node2Host)) {
			log.warn("加载redission配置node2失败");
			return Redisson.create();
		}
		Config config = new Config();
		config.useSingleServer()
			.setAddress(node2Host)
			.setPassword(node2Password)
			.setSubscriptionConnectionPoolSize(25)
			.setConnectionMinimumIdleSize(16)
			.setConnectionPoolSize(32)
			.setConnectTimeout(20000)
			.setTimeout(5000)
			.setRetryInterval(3000)
			.setDatabase(database);
		return Redisson.create(config);
	}


	// This bean uses the same condition as `cluster_redis_client`, so the qualified client always
	// exists whenever the factory is created. Because this class runs before
	// `RedisAutoConfiguration`, Spring Data Redis templates see this factory as an existing
	// connection factory.
	@Bean
	@ConditionalOnProperty(prefix = "redis.redisson-cluster-config", name = "enabled", havingValue = "true")
	public RedisConnectionFactory initRedissonConnectionFactory(@Qualifier("cluster_redis_client") RedissonClient redissonClient) {
		return new RedissonConnectionFactory(redissonClient);
	}
}
