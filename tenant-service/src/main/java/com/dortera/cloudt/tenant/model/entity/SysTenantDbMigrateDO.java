/*
 * Records a creation or migration of a tenant's database for one application, keyed by tenant id
 * and app code, with the isolation strategy, data source and schema used, whether it succeeded,
 * its start and finish times and any failure reason. Lombok generates the chained getters and
 * setters and toString, while equals and hashCode are written out to work with Hibernate proxies.
 */
package com.dortera.cloudt.tenant.model.entity;

import com.dortera.yst.common.base.BaseModel;

import java.time.LocalDateTime;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.hibernate.Hibernate;
import org.hibernate.annotations.Table;

/**
 * <p>
 * 租户数据库的创建记录
 * </p>
 *
 */
@Entity
@Table(appliesTo = "sys_tenant_db_migrate", comment = "租户数据库的创建记录")
@Getter
@Setter
@Accessors(chain = true)
@javax.persistence.Table(name = "sys_tenant_db_migrate", indexes = {
        @Index(name = "idx_tenant_db_migrate_tenant_id", columnList = ("sys_tenant_id"))
})
@ToString
public class SysTenantDbMigrateDO extends BaseModel {

    private static final long serialVersionUID = 762175807807196772L;

    @Column(name = "sys_tenant_id", columnDefinition = "bigint(20) not null comment '租户ID' ")
    private Long sysTenantId;

    @Column(name = "app_code", columnDefinition = "varchar(255) not null comment '应用编码' ")
    private String appCode;

    @Column(name = "tenant_isolation", columnDefinition = "varchar(255) not null comment '租户数据隔离策略（DATABASE：独享数据库，SCHEMA：共享数据库独享schema，FIELD：共享数据库共享表）'")
    private String tenantIsolation;

    @Column(name = "database_source_id", columnDefinition = "bigint(20) default null comment '租户数据隔离数据源'")
    private Long databaseSourceId;

    @Column(name = "schema_name", columnDefinition = "varchar(255) default '' comment 'schema名称，如果租户数据隔离通过schema'")
    private String schemaName;

    // A Boolean wrapper, so null is distinct from false; with migrateFinishTime and failReason it
    // gives the outcome of the run.
    @Column(name = "migrate_success", columnDefinition = "tinyint(1) default '0' comment '是否已成功' ")
    private Boolean migrateSuccess;

    @Column(name = "migrate_start_time", columnDefinition = "datetime comment '迁移开始时间' ")
    private LocalDateTime migrateStartTime;

    @Column(name = "migrate_finish_time", columnDefinition = "datetime comment '迁移结束时间' ")
    private LocalDateTime migrateFinishTime;

    // Stored as text rather than varchar(255), so a long failure message is not held to that
    // length.
    @Column(name = "fail_reason", columnDefinition = "text comment '失败原因' ")
    private String failReason;

    // Hibernate.getClass resolves a lazy proxy to its entity class, so a proxy and a loaded
    // instance of the same row compare equal; two instances with a null id are equal only when
    // they are the same reference.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Hibernate.getClass(this) != Hibernate.getClass(o)) return false;
        SysTenantDbMigrateDO that = (SysTenantDbMigrateDO) o;
        return getId() != null && Objects.equals(getId(), that.getId());
    }

    // Returns one value for every instance of the class, so the hash does not change when the id
    // is assigned on save, at the cost of all such entities sharing a single hash bucket.
    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
