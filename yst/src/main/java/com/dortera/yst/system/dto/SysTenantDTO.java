package com.dortera.yst.system.dto;

import com.dortera.yst.common.constant.TenantIsolateStrategy;
import com.dortera.yst.common.constant.TenantType;
import lombok.Data;

import java.io.Serializable;

/**
 * 租户
 */
@Data
public class SysTenantDTO implements Serializable {

    /**
     * Keep this fixed when fields are added, or copies serialized earlier can no longer be read.
     */
    private static final long serialVersionUID = 1L;

    /** 租户ID */
    private Long id;
    /** 租户编码 */
    private String tenantCode;
    /** 租户名称 */
    private String tenantName;
    /** 租户管理员用户ID */
    private Long sysUserId;
    /** 数据库是否已初始化 */
    private Boolean dbInitialized;
    /** 租户域名 */
    private String tenantDomain;
    /** 自定义域名 */
    private String customDomain;
    /** 数据源ID */
    private Long databaseSourceId;
    /** schema名称 */
    private String schemaName;
    /** 行业 */
    private String industry;
    /** 客户 */
    private String customer;
    /** 租户类型 */
    private TenantType type;
    /** 隔离策略 */
    private TenantIsolateStrategy isolationStrategy;
}
