/*
 * Carries the editable fields of a data source record for an update request: its id, name, driver
 * class, connection URL, credentials, owning tenant and remark. Lombok @Data generates accessors,
 * equals, hashCode and toString, and the Swagger annotations label each field in the API docs.
 */
package com.dortera.cloudt.tenant.model.vo.params;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

@Data
@ApiModel(value = "sys_database_source", description = "数据源表")
public class SysDatabaseSourceUpdateParam implements Serializable {

    /**
     * A fixed serial version keeps serialized instances compatible while the field set is
     * unchanged.
     */
    private static final long serialVersionUID = 151500033257414199L;
    @ApiModelProperty(value = "记录唯一ID")
    private Long id;

    @ApiModelProperty(value = "数据源名称")
    private String dbsName;

    @ApiModelProperty(value = "驱动类")
    private String dbsDriverClass;

    @ApiModelProperty(value = "连接地址")
    private String dbsUrl;

    @ApiModelProperty(value = "驱动类")
    private String dbsUsername;

    @ApiModelProperty(value = "驱动类")
    private String dbsPassword;

    @ApiModelProperty(value = "租户ID")
    private Long tenantId;

    @ApiModelProperty(value = "备注")
    private String remark;
}
