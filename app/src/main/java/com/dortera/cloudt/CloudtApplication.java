/*
 * Boots the Spring Boot application; auto-configuration and component scanning start from this
 * package.
 */
package com.dortera.cloudt;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 应用启动入口
 */
@SpringBootApplication
public class CloudtApplication {

    public static void main(String[] args) {
        SpringApplication.run(CloudtApplication.class, args);
    }
}
