/*
 * Describes one platform tenant for API responses and requests: identity and enabled flag, contact
 * details, data-isolation settings, domains, industry and customer codes with their display names,
 * and audit fields. Lombok @Data supplies the accessors, so the class holds no logic of its own.
 * The Swagger positions group the fields in bands (1–4 identity, 11–13 contact, 21–24 isolation,
 * 31–34 domain and classification, 41–43 audit). The three @JsonIgnore isolation fields never
 * appear in JSON output and are not read from JSON input, so they can only be set in code.
 */
package com.dortera.cloudt.tenant.model.vo;

import com.dortera.yst.system.develop.vo.SysDatabaseSourceVO;
import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

@Data
@ApiModel(description="平台租户")
public class SysTenantVO implements Serializable{

    /**
     * A fixed serialVersionUID lets Java serialization read back instances written before
     * compatible field changes; changing it makes those stored streams fail to deserialize.
     */
    private static final long serialVersionUID = -40112505167794113L;

    /**
     * id
     */
    @ApiModelProperty(value = "租户ID", position = 1)
    private Long id;

    /**
     * 租户编码
     */
    @ApiModelProperty(value = "租户编码", position = 2)
    private String tenantCode;

    /**
     * 租户名称
     */
    @ApiModelProperty(value = "租户名称", position = 3)
    private String tenantName;

    /**
     * 是否启用
     */
    @ApiModelProperty(value = "是否启用", position = 4)
    private Boolean enabled;

    /**
     * 管理员账号
     */
    @ApiModelProperty(value = "管理员账号", position = 4)
    private String adminAccount;

    /**
     * 联系人
     */
    @ApiModelProperty(value = "联系人", position = 11)
    private String linkman;

    /**
     * 联系电话
     */
    @ApiModelProperty(value = "联系电话", position = 12)
    private String contactNumber;

    /**
     * 联系地址
     */
    @ApiModelProperty(value = "联系地址", position = 13)
    private String address;

    /**
     * 租户数据隔离策略，目前仅支持SCHEMA
     */
    @ApiModelProperty(value = "租户数据隔离策略，目前仅支持SCHEMA", position = 21, hidden = true)
    @JsonIgnore
    private String tenantIsolation;

    /**
     * 数据库是否已初始化
     */
    @ApiModelProperty(value = "数据库是否已初始化", position = 21)
    private Boolean dbInitialized;

    /**
     * 租户数据隔离数据源
     */
    @ApiModelProperty(value = "租户数据隔离数据源", position = 22, hidden = true)
    @JsonIgnore
    private Long databaseSourceId;

    /**
     * 租户数据隔离数据源
     *
     */
    @ApiModelProperty(value = "租户数据隔离数据源", position = 23, hidden = true)
    @JsonIgnore
    private SysDatabaseSourceVO sysDatabaseSourceVO;

    /**
     * Unlike the other isolation fields, schemaName is visible in JSON, and the allowed-character
     * rule is only described here: no validation annotation enforces it in this class.
     */
    @ApiModelProperty(value = "schema名称，支持英文字母、数字和下划线", position = 24)
    private String schemaName;

    /**
     * 域名地址
     */
    @ApiModelProperty(value = "域名地址", position = 31)
    private String tenantDomain;

    /**
     * 租户自定义域名
     */
    @ApiModelProperty(value = "租户自定义域名", position = 32)
    private String customDomain;

    /**
     * 所属行业
     */
    @ApiModelProperty(value = "所属行业，[UDC]COM:INDUSTRY", position = 33)
    private String industry;

    /**
     * 所属行业
     */
    @ApiModelProperty(value = "所属行业", position = 33)
    private String industryName;

    /**
     * 所属客户
     */
    @ApiModelProperty(value = "所属客户，[UDC]SYS:CUSTOMER", position = 34)
    private String customer;

    /**
     * 所属客户
     */
    @ApiModelProperty(value = "所属客户", position = 34)
    private String customerName;

    /**
     * 备注
     */
    @ApiModelProperty(value = "备注", position = 41)
    private String remark;

    /**
     * 记录创建时间
     */
    @ApiModelProperty(value = "记录创建时间", position = 42)
    private LocalDateTime createTime;

    /**
     * 记录创建人
     */
    @ApiModelProperty(value = "记录创建人", position = 42)
    private String creator;

    /**
     * 记录最后更新时间
     */
    @ApiModelProperty(value = "记录最后更新时间", position = 43)
    private LocalDateTime modifyTime;

    /**
     * 记录最后更新者
     */
    @ApiModelProperty(value = "记录最后更新者", position = 43)
    private String updater;

}
