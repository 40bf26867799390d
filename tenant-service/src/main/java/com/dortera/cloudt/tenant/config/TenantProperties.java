package com.dortera.cloudt.tenant.config;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 租户服务配置
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "dortera.tenant")
public class TenantProperties {

    /** 创建租户时是否自动创建租户的业务数据库 */
    private boolean autoSyncDb = false;

    /** 是否异步调用客户端创建数据库 */
    private boolean asyncCall = false;

    /** 是否对服务发现的所有租户客户端创建数据库，否则仅clientNames中的客户端 */
    private boolean discoveryClient = true;

    /** 租户客户端的应用名称 */
    private Set<String> clientNames = new HashSet<>();

    /** 调用客户端创建数据库的超时时间（毫秒） */
    private Integer createTimeOut = 60000;

    /** 租户管理员账号的初始密码，未设置时随机生成 */
    private String adminPassword;
}
