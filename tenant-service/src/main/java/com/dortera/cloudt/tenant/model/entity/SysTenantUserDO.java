/*
 * Links a user to a tenant with the time of binding and a last login time, indexed on both the
 * user id and the tenant id so lookups work from either side. Lombok generates chained accessors
 * and toString; equals and hashCode follow the same proxy-aware, id-based pattern as the migration
 * record.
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
 * 用户与租户的关系表
 * </p>
 *
 */
@Entity
@Table(appliesTo = "sys_tenant_user", comment = "用户与租户的绑定关系")
@Getter
@Setter
@Accessors(chain = true)
@ToString
@javax.persistence.Table(name = "sys_tenant_user", indexes = {
        @Index(name = "idx_tenant_user_user_id", columnList = ("sys_user_id")),
        @Index(name = "idx_tenant_user_tenant_id", columnList = ("sys_tenant_id"))
})
public class SysTenantUserDO extends BaseModel {

    private static final long serialVersionUID = -8268881842325186356L;
    @Column(name = "sys_user_id", columnDefinition = "bigint(20) not null comment '用户ID' ")
    private Long sysUserId;

    @Column(name = "sys_tenant_id", columnDefinition = "bigint(20) not null comment '租户ID' ")
    private Long sysTenantId;

    @Column(name = "bind_time", columnDefinition = "datetime not null comment '绑定时间' ")
    private LocalDateTime bindTime;

    // The only timestamp here left nullable in the generated column; bindTime is required.
    @Column(name = "last_login_time", columnDefinition = "datetime comment '上次登录时间' ")
    private LocalDateTime lastLoginTime;

    // Proxies are unwrapped with Hibernate.getClass before comparing; unsaved instances with no id
    // never equal one another unless they are the same reference.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Hibernate.getClass(this) != Hibernate.getClass(o)) return false;
        SysTenantUserDO that = (SysTenantUserDO) o;
        return getId() != null && Objects.equals(getId(), that.getId());
    }

    // A per-class constant, so the hash stays the same before and after the id is assigned.
    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
