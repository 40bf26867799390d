/*
 * Carries the filter criteria for listing data source records, on top of the inherited
 * AbstractOrderQueryParam. It repeats the create parameter's identifying columns, leaving out the
 * password and every audit field. Lombok's equals and hashCode include the superclass fields, so
 * two queries that differ only in inherited values are not equal.
 */
package com.dortera.cloudt.tenant.model.vo.params;

import com.dortera.yst.common.base.param.AbstractOrderQueryParam;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * <p>Title: SysDatabaseSourceQueryParam</p>
 * <p>Description: 数据源表</p>
 */
@Data
@ApiModel(value = "sys_database_source", description = "数据源表")
@EqualsAndHashCode(callSuper = true)
public class SysDatabaseSourceQueryParam extends AbstractOrderQueryParam {

    /**
     * Each filter below is a nullable wrapper type, so an omitted criterion stays null instead of
     * taking a primitive default such as 0.
     */
    private static final long serialVersionUID = 288225368554617797L;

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
     * 所属 租户id
     */
    @ApiModelProperty(value = "租户ID")
    private Long tenantId;

    /**
     * 备注
     */
    @ApiModelProperty(value = "备注")
    private String remark;

}
