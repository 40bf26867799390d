/*
 * Maps one platform tenant to a row of sys_tenant, holding its code, name, owning user and admin
 * login, contact details, domains, and the data-isolation strategy with the data source or schema
 * it uses. Setters return the entity so several fields can be set in one chain, and DynamicUpdate
 * makes Hibernate write only changed columns on update. Identity rests on the id inherited from
 * BaseModel: equals needs the base class to agree and the ids to match, and hashCode is derived
 * from the id alone.
 */
package com.dortera.cloudt.tenant.model.entity;

import com.dortera.yst.common.annotation.Comment;
import com.dortera.yst.common.base.BaseModel;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

/**
 * <p>
 * 平台租户表
 * </p>
 */
@Entity
@Table(name = "sys_tenant", indexes = {
        @Index(name = "idx_sys_tenant_code", columnList = ("tenant_code"))
})
@org.hibernate.annotations.Table(appliesTo = "sys_tenant", comment = "平台租户表")
@DynamicUpdate
public class SysTenantDO extends BaseModel implements Serializable {

    // Pinned because the class declares Serializable itself, so instances serialized before a
    // recompile of this class can still be read afterwards.
    private static final long serialVersionUID = 8488424485195763878L;

    // Lookups by tenant code go through the idx_sys_tenant_code index declared on the table; the
    // not null and comment parts of a columnDefinition take effect only when Hibernate generates
    // the schema.
    @Column(name = "tenant_code", columnDefinition = "varchar(255) not null comment '租户编码'")
    private String tenantCode;

    @Column(name = "tenant_name", columnDefinition = "varchar(255) not null comment '租户名称'")
    private String tenantName;

    @Column(name = "sys_user_id", columnDefinition = "bigint(20) not null comment '用户ID' ")
    private Long sysUserId;

    @Column(name = "admin_account", columnDefinition = "varchar(255) not null comment '管理员登录账号'")
    private String adminAccount;

    @Column(name = "tenant_type", columnDefinition = "varchar(255) not null comment '租户类型'")
    private String tenantType;

    // A Boolean wrapper, so getEnabled can return null on an entity where it was never set;
    // compare with Boolean.TRUE rather than unboxing.
    @Column(name = "enabled", columnDefinition = "tinyint(1) default '0' comment '是否启用'")
    private Boolean enabled;

    @Column(name = "linkman", columnDefinition = "varchar(255) default '' comment '联系人'")
    private String linkman;

    @Column(name = "contact_number", columnDefinition = "varchar(255) default '' comment '联系电话'")
    private String contactNumber;

    @Column(name = "address", columnDefinition = "varchar(255) default '' comment '联系地址'")
    private String address;

    // The column comment names three strategies, DATABASE, SCHEMA and FIELD, but the field is a
    // free String, so nothing here checks that a stored value is one of them.
    @Column(name = "tenant_isolation", columnDefinition = "varchar(255) not null comment '租户数据隔离策略（DATABASE：独享数据库，SCHEMA：共享数据库独享schema，FIELD：共享数据库共享表）'")
    private String tenantIsolation;

    // Same null rule as enabled: null here is distinct from false.
    @Column(name = "db_initialized", columnDefinition = "tinyint(1) default '0' comment '数据库是否已初始化'")
    private Boolean dbInitialized;

    // Nullable in the generated column, unlike tenantIsolation; per the column comments, this and
    // schemaName record where the isolated data lives.
    @Column(name = "database_source_id", columnDefinition = "bigint(20) default null comment '租户数据隔离数据源'")
    private Long databaseSourceId;

    @Column(name = "schema_name", columnDefinition = "varchar(255) default '' comment 'schema名称，如果租户数据隔离通过schema'")
    private String schemaName;

    // Holds only the sub-domain part, per its column comment, while customDomain holds a full
    // domain of the tenant's own and allows up to 400 characters.
    @Column(name = "tenant_domain", columnDefinition = "varchar(255) default '' comment '域名地址，二级域名部分'")
    private String tenantDomain;

    @Column(name = "custom_domain", columnDefinition = "varchar(400) default '' comment '用户自己的域名'")
    private String customDomain;

    // Mapped with a bare column name and no columnDefinition, so the generated type comes from
    // Hibernate's default String mapping.
    @Comment("所属行业，[UDC]COM:INDUSTRY")
    @Column(name = "industry")
    private String industry;
    @Comment("所属客户，[UDC]SYS:CUSTOMER")
    @Column(name = "customer")
    private String customer;

    // Identical references give true; anything that is not a SysTenantDO, null included since
    // instanceof is false for null, gives false. BaseModel's equals must then also accept the pair
    // before ids are compared, and getId() is dereferenced directly, so call this on entities
    // whose id is set.
    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof SysTenantDO))
            return false;
        if (!super.equals(other))
            return false;
        final SysTenantDO entity = (SysTenantDO) other;
        return this.getId().equals(entity.getId());
    }

    // Hashes the id alone, matching equals; with no id yet Objects.hash(null) yields 31, and the
    // value changes once an id is assigned, so an instance placed in a hash set before saving may
    // not be found there afterwards.
    @Override
    public int hashCode() {
        return Objects.hash(this.getId());
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public String getTenantName() {
        return tenantName;
    }

    public Long getSysUserId() {
        return sysUserId;
    }

    public String getAdminAccount() {
        return adminAccount;
    }

    public String getTenantType() {
        return tenantType;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public String getLinkman() {
        return linkman;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public String getAddress() {
        return address;
    }

    public String getTenantIsolation() {
        return tenantIsolation;
    }

    public Boolean getDbInitialized() {
        return dbInitialized;
    }

    public Long getDatabaseSourceId() {
        return databaseSourceId;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTenantDomain() {
        return tenantDomain;
    }

    public String getCustomDomain() {
        return customDomain;
    }

    public String getIndustry() {
        return industry;
    }

    public String getCustomer() {
        return customer;
    }

    // Each setter stores its value and returns this, so calls chain, as in new
    // SysTenantDO().setTenantCode(code).setTenantName(name).
    public SysTenantDO setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
        return this;
    }

    public SysTenantDO setTenantName(String tenantName) {
        this.tenantName = tenantName;
        return this;
    }

    public SysTenantDO setSysUserId(Long sysUserId) {
        this.sysUserId = sysUserId;
        return this;
    }

    public SysTenantDO setAdminAccount(String adminAccount) {
        this.adminAccount = adminAccount;
        return this;
    }

    public SysTenantDO setTenantType(String tenantType) {
        this.tenantType = tenantType;
        return this;
    }

    public SysTenantDO setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public SysTenantDO setLinkman(String linkman) {
        this.linkman = linkman;
        return this;
    }

    public SysTenantDO setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
        return this;
    }

    public SysTenantDO setAddress(String address) {
        this.address = address;
        return this;
    }

    public SysTenantDO setTenantIsolation(String tenantIsolation) {
        this.tenantIsolation = tenantIsolation;
        return this;
    }

    public SysTenantDO setDbInitialized(Boolean dbInitialized) {
        this.dbInitialized = dbInitialized;
        return this;
    }

    public SysTenantDO setDatabaseSourceId(Long databaseSourceId) {
        this.databaseSourceId = databaseSourceId;
        return this;
    }

    public SysTenantDO setSchemaName(String schemaName) {
        this.schemaName = schemaName;
        return this;
    }

    public SysTenantDO setTenantDomain(String tenantDomain) {
        this.tenantDomain = tenantDomain;
        return this;
    }

    public SysTenantDO setCustomDomain(String customDomain) {
        this.customDomain = customDomain;
        return this;
    }

    public SysTenantDO setIndustry(String industry) {
        this.industry = industry;
        return this;
    }

    public SysTenantDO setCustomer(String customer) {
        this.customer = customer;
        return this;
    }

    // Prints every field declared in this class through its getters, but not the inherited id or
    // other BaseModel state, and shows contact number and address as stored.
    @Override
    public String toString() {
        return "SysTenantDO(tenantCode=" + this.getTenantCode() + ", tenantName=" + this.getTenantName() + ", sysUserId=" + this.getSysUserId() + ", adminAccount=" + this.getAdminAccount() + ", tenantType=" + this.getTenantType() + ", enabled=" + this.getEnabled() + ", linkman=" + this.getLinkman() + ", contactNumber=" + this.getContactNumber() + ", address=" + this.getAddress() + ", tenantIsolation=" + this.getTenantIsolation() + ", dbInitialized=" + this.getDbInitialized() + ", databaseSourceId=" + this.getDatabaseSourceId() + ", schemaName=" + this.getSchemaName() + ", tenantDomain=" + this.getTenantDomain() + ", customDomain=" + this.getCustomDomain() + ", industry=" + this.getIndustry() + ", customer=" + this.getCustomer() + ")";
    }
}
