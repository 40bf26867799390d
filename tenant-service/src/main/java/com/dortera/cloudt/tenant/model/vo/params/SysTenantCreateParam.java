/*
 * Describes the request body for creating a platform tenant. Fields marked @NotBlank are checked
 * when bean validation runs, and the Swagger annotations document each field. The position values
 * (1–4, 11–13, 21–23, 31–34, 41) set the field order in the API docs and group related fields.
 * Lombok @Data generates the accessors and equality methods.
 */
package com.dortera.cloudt.tenant.model.vo.params;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

@Data
@ApiModel(description = "平台租户")
public class SysTenantCreateParam implements Serializable {
  private static final long serialVersionUID = -20798209511044625L;

  @ApiModelProperty(value = "租户编码", required = true, position = 1)
  @NotBlank(message = "租户编码不能为空")
  private String tenantCode;
  @ApiModelProperty(value = "租户名称", required = true, position = 2)
  @NotBlank(message = "租户名称不能为空")
  private String tenantName;
  /**
   * This field has no constraint, so a Boolean left unset arrives as null rather than false.
   */
  @ApiModelProperty(value = "是否启用", position = 3)
  private Boolean enabled;

  @ApiModelProperty(value = "管理员账号，设置后不可修改", position = 4)
  @NotBlank(message = "管理员账号不能为空")
  private String adminAccount;

  @ApiModelProperty(value = "联系人", position = 11)
  private String linkman;
  @ApiModelProperty(value = "联系人手机号", position = 12)
  @NotBlank(message = "联系人手机号不能为空")
  private String contactNumber;
  @ApiModelProperty(value = "联系地址", position = 13)
  private String address;

  /**
   * hidden = true only removes the field from the Swagger docs; it can still be bound from a
   * request.
   */
  @ApiModelProperty(value = "租户数据隔离，DATABASE：数据库，SCHEMA：schema, FIELD：字段", position = 21, hidden = true)
  private String tenantIsolation;
  @ApiModelProperty(value = "租户数据隔离数据源", position = 22, hidden = true)
  private Long databaseSourceId;

  @ApiModelProperty(value = "schema名称，小写字母和下划线，设置后不可修改，数据分离策略是SCHEMA时必填", position = 23, required = true)
  @NotBlank(message = "schema名称不能为空")
  private String schemaName;

  @ApiModelProperty(value = "域名地址，空时系统自动生成", position = 31)
  private String tenantDomain;
  @ApiModelProperty(value = "租户自定义域名，如tenant-portal.example", position = 32)
  private String customDomain;

  @ApiModelProperty(value = "所属行业，[UDC]COM:INDUSTRY", position = 33)
  private String industry;
  @ApiModelProperty(value = "所属客户，[UDC]SYS:CUSTOMER", position = 34)
  private String customer;

  @ApiModelProperty(value = "备注", position = 41)
  private String remark;
}
