/*
 * Holds the values sent to create a data source record: its name, JDBC driver class, connection
 * URL, login credentials, owning tenant and remark, followed by audit and security id columns.
 * Lombok @Data generates getters, setters, equals and hashCode over every field. It implements
 * Serializable directly and shares no base class with the query parameter.
 */
package com.dortera.cloudt.tenant.model.vo.params;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * <p>Title: SysDatabaseSourceCreateParam</p>
 * <p>Description: 数据源表</p>
 */
@Data
@ApiModel(value = "sys_database_source", description = "数据源表")
public class SysDatabaseSourceCreateParam implements Serializable {

    /**
     * Explicit version so that serialized instances stay readable while the field set remains
     * compatible.
     */
    private static final long serialVersionUID = 896537415379975361L;

    /**
     * 主键ID
     */
    @ApiModelProperty(value = "记录唯一ID")
    private Long id;

    /**
     * 数据源名称
     */
    @ApiModelProperty(value = "数据源名称")
    private String dbsName;

    /**
     * 驱动类
     */
    @ApiModelProperty(value = "驱动类")
    private String dbsDriverClass;

    /**
     * 连接地址
     */
    @ApiModelProperty(value = "连接地址")
    private String dbsUrl;

    /**
     * 用户名
     */
    @ApiModelProperty(value = "驱动类")
    private String dbsUsername;

    /**
     * 密码
     */
    @ApiModelProperty(value = "驱动类")
    private String dbsPassword;

    /**
     * 所属 租户id
     */
    @ApiModelProperty(value = "租户ID")
    private Long tenantId;

    /**
     * 备注
     */
    @ApiModelProperty(value = "备注")
    private String remark;

    /**
     * The fields from here to the end mirror the record's audit and security columns; all are
     * wrapper types, so any field the caller omits stays null.
     */
    @ApiModelProperty("记录创建者ID")
    private Long createUserId;

    @ApiModelProperty("记录创建者")
    private String creator;

    @ApiModelProperty("记录创建时间")
    private LocalDateTime createTime;

    @ApiModelProperty("记录最后更新者ID")
    private Long modifyUserId;

    @ApiModelProperty("记录最后更新者")
    private String updater;

    @ApiModelProperty("记录最后更新时间")
    private LocalDateTime modifyTime;

    /**
     * An Integer rather than an int, so an unset flag is null instead of silently meaning 0, not
     * deleted.
     */
    @ApiModelProperty("逻辑删除，0：未删除，1：已删除")
    private Integer deleteFlag;

    /**
     * Version number for optimistic locking, as the property label says; an Integer, so it stays
     * null when the caller omits it.
     */
    @ApiModelProperty("锁版本")
    private Integer auditDataVersion;

    @ApiModelProperty("sec_bu_id")
    private Long secBuId;

    @ApiModelProperty("sec_user_id")
    private Long secUserId;

    @ApiModelProperty("sec_ou_id")
    private Long secOuId;

}
