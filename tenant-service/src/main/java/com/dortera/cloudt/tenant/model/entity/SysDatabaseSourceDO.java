/*
 * Maps a JPA entity to the sys_database_source table, with a name, driver class, URL, username and
 * password for each data source. Id, audit, tenant and soft-delete columns come from BaseModel.
 * Lombok adds accessors and setters that return this for chaining. Its equals and hashCode also
 * include the superclass fields.
 */
package com.dortera.cloudt.tenant.model.entity;

import com.dortera.yst.common.annotation.Comment;
import com.dortera.yst.common.base.BaseModel;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import org.hibernate.annotations.DynamicUpdate;

/**
 * With DynamicUpdate, Hibernate's UPDATE statements list only the columns whose values changed.
 */
@Entity
@EqualsAndHashCode(callSuper = true)
@Data
@Accessors(chain = true)
@Table(name = "sys_database_source")
@org.hibernate.annotations.Table(appliesTo = "sys_database_source", comment = "数据源表")
@ApiModel(value = "数据源表", description = "数据源表")
@DynamicUpdate
public class SysDatabaseSourceDO extends BaseModel implements Serializable {

    private static final long serialVersionUID = -9108782966426923730L;

    /**
     * Declared unique and non-null with at most 64 characters; these constraints apply to a schema
     * built from this mapping.
     */
    @ApiModelProperty(value = "数据源名称")
    @Comment("数据源名称")
    @Column(length = 64, nullable = false, unique = true)
    private String dbsName;

    @ApiModelProperty(value = "驱动类")
    @Comment("驱动类")
    @Column(length = 64, nullable = false)
    private String dbsDriverClass;

    /**
     * Unique as well, so that schema holds at most one source per connection URL, up to 256
     * characters.
     */
    @ApiModelProperty(value = "连接地址")
    @Comment("连接地址")
    @Column(length = 256, nullable = false, unique = true)
    private String dbsUrl;

    @ApiModelProperty(value = "用户名")
    @Comment("驱动类")
    @Column(length = 64, nullable = false)
    private String dbsUsername;

    /**
     * Stored as a non-null string of at most 64 characters in its own column.
     */
    @ApiModelProperty(value = "密码")
    @Comment("驱动类")
    @Column(length = 64, nullable = false)
    private String dbsPassword;
}
