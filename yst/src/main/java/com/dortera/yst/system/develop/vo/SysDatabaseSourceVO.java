/*
 * Serializable view of a data source record: its name, JDBC driver class, URL and credentials,
 * plus the tenant, audit, soft-delete and security columns that QBaseModel also lists.
 */
package com.dortera.yst.system.develop.vo;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 数据源
 */
@Data
public class SysDatabaseSourceVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String dbsName;
    private String dbsDriverClass;
    private String dbsUrl;
    private String dbsUsername;
    private String dbsPassword;
    private Long tenantId;
    private String remark;
    private Long createUserId;
    private String creator;
    private LocalDateTime createTime;
    private Long modifyUserId;
    private String updater;
    private LocalDateTime modifyTime;
    private Integer deleteFlag;
    private Integer auditDataVersion;
    private Long secBuId;
    private Long secUserId;
    private Long secOuId;
}
