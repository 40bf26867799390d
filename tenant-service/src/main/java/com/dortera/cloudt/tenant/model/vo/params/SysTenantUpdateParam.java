/*
 * Holds the body of a tenant edit request, checked by javax.validation when the receiving method
 * asks for validation. id must be non-null, and tenantCode, tenantName, contactNumber and
 * schemaName must be non-blank, so null, empty or whitespace-only values fail. Swagger positions
 * group the fields into identity, contact, isolation, domain and remark blocks for the docs only.
 * tenantIsolation and databaseSourceId are hidden from the docs but still bind like any other
 * property.
 */
package com.dortera.cloudt.tenant.model.vo.params;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * 平台承租户表修改参数VO
 *
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@ApiModel(description = "平台租户")
public class SysTenantUpdateParam implements Serializable {
	/**
	 * An explicit serialVersionUID keeps the serialized identity from changing when the JVM would
	 * otherwise recompute it after class edits.
	 */
	private static final long serialVersionUID = 430792020081838255L;


	/**
	 * 租户ID
	 */
	@NotNull(message = "租户ID为空")
	@ApiModelProperty(value = "租户ID", position = 1)
	private Long id;

    /**
     * 租户编码
     */
	@ApiModelProperty(value = "租户编码", required = true, position = 2)
	@NotBlank(message = "租户编码不能为空")
	private String tenantCode;

    /**
     * 租户名称
     */
	@ApiModelProperty(value = "租户名称", required = true, position = 3)
	@NotBlank(message = "租户名称不能为空")
	private String tenantName;


    /**
     * 是否启用
     */
	@ApiModelProperty(value = "是否启用", position = 4)
	private Boolean enabled;


    /**
     * 联系人
     */
	@ApiModelProperty(value = "联系人", position = 11)
	private String linkman;

    /**
     * 联系电话
     */
	@ApiModelProperty(value = "联系人手机号", position = 12)
	@NotBlank(message = "联系人手机号不能为空")
	private String contactNumber;

	/**
	 * 联系地址
	 */
	@ApiModelProperty(value = "联系地址", position = 13)
	private String address;

	/**
	 * 租户数据隔离,DATABASE：数据库，SCHEMA：schema, FIELD：字段
	 */
	@ApiModelProperty(value = "租户数据隔离，DATABASE：数据库，SCHEMA：schema, FIELD：字段", position = 21, hidden = true)
	private String tenantIsolation;

	/**
	 * 租户数据隔离数据源
	 */
	@ApiModelProperty(value = "租户数据隔离数据源", position = 22, hidden = true)
	private Long databaseSourceId;

    /**
     * schema名称
     */
	@ApiModelProperty(value = "schema名称，小写字母和下划线，数据库初始化后不可修改", position = 23, required = true)
	@NotBlank(message = "schema名称不能为空")
	private String schemaName;


    /**
     * 域名地址
     */
	@ApiModelProperty(value = "域名地址，空时系统自动生成", position = 31)
	private String tenantDomain;

    /**
     * 租户自定义域名
     */
	@ApiModelProperty(value = "租户自定义域名，如mytenant.example", position = 32)
	private String customDomain;

	/**
	 * Holds a code from the UDC domain named in its description. No constraint here checks the
	 * code against that domain, so any string or null passes validation.
	 */
	@ApiModelProperty(value = "所属行业，[UDC]COM:INDUSTRY", position = 33)
	private String industry;

	/**
	 * Handled like industry, but with codes from the customer UDC domain. Positions 33 and 34
	 * place both fields after the domain fields and before the remark.
	 */
	@ApiModelProperty(value = "所属客户，[UDC]SYS:CUSTOMER", position = 34)
	private String customer;

    /**
     * 备注
     */
	@ApiModelProperty(value = "备注", position = 41)
	private String remark;

}
