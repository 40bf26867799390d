/*
 * Binds a tenant to a number-generator rule in sys_tenant_number_rule, one row per pairing with
 * the time it was bound. Rows are indexed by tenant id, so the rules for a tenant are found
 * through that index; no unique constraint is declared, so the same tenant and rule can be bound
 * twice. Accessors are written by hand and setters return the entity for chaining.
 */
package com.dortera.cloudt.tenant.model.entity;

import com.dortera.yst.common.annotation.Comment;
import com.dortera.yst.common.base.BaseModel;

import java.time.LocalDateTime;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

/**
 * <p>
 * 租户与发号器规则的绑定表
 * </p>
 *
 */
@Entity
@Table(name = "sys_tenant_number_rule", indexes = {
        @Index(name = "idx_tenant_number_tenant_id", columnList = ("sys_tenant_id"))
})
@org.hibernate.annotations.Table(appliesTo = "sys_tenant_number_rule", comment = "租户与发号器规则的绑定")
@DynamicUpdate
public class SysTenantNumberRuleDO extends BaseModel {

    private static final long serialVersionUID = 3240478590536230636L;

    // Required columns come from nullable=false here rather than a columnDefinition; JPA applies
    // length only to string columns, so the generated type follows the Long mapping.
    @Comment("租户ID")
    @Column(name = "sys_tenant_id", length = 20, nullable = false)
    private Long sysTenantId;

    @Comment("发号器规则ID")
    @Column(name = "sys_number_rule_id", length = 20, nullable = false)
    private Long sysNumberRuleId;

    @Comment("绑定时间")
    @Column(name = "bind_time", nullable = false)
    private LocalDateTime bindTime;

    // Same rule as SysTenantDO: null or another type gives false, BaseModel's equals must agree,
    // and the ids are then compared with getId() dereferenced directly, so the receiver needs an
    // id.
    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof SysTenantNumberRuleDO))
            return false;
        if (!super.equals(other))
            return false;
        final SysTenantNumberRuleDO entity = (SysTenantNumberRuleDO) other;
        return this.getId().equals(entity.getId());
    }

    // Hashes the id alone, giving 31 for an entity whose id is still null and a different value
    // once it is saved.
    @Override
    public int hashCode() {
        return Objects.hash(this.getId());
    }

    public Long getSysTenantId() {
        return sysTenantId;
    }

    public Long getSysNumberRuleId() {
        return sysNumberRuleId;
    }

    public LocalDateTime getBindTime() {
        return bindTime;
    }

    // Setters return this so a binding can be built in one chain, e.g.
    // setSysTenantId(t).setSysNumberRuleId(r).setBindTime(now).
    public SysTenantNumberRuleDO setSysTenantId(Long sysTenantId) {
        this.sysTenantId = sysTenantId;
        return this;
    }

    public SysTenantNumberRuleDO setSysNumberRuleId(Long sysNumberRuleId) {
        this.sysNumberRuleId = sysNumberRuleId;
        return this;
    }

    public SysTenantNumberRuleDO setBindTime(LocalDateTime bindTime) {
        this.bindTime = bindTime;
        return this;
    }
}
