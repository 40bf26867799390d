/*
 * Carries optional filters for listing tenants, on top of whatever AbstractOrderQueryParam
 * supplies. Lombok generates the accessors and toString, plus an equals/hashCode that also
 * compares the inherited fields because callSuper is true. No field has a validation constraint,
 * so any filter may be null.
 */
package com.dortera.cloudt.tenant.model.vo.params;

import com.dortera.yst.common.base.param.AbstractOrderQueryParam;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * <p>
 * Description: 平台承租户表
 * </p>
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
@ApiModel(value = "sys_tenant", description = "平台租户表")
public class SysTenantQueryParam extends AbstractOrderQueryParam {

	private static final long serialVersionUID = 457020622087328879L;

	/**
	 * 租户编码
	 */
	@ApiModelProperty(value = "租户编码")
	private String tenantCode;

	/**
	 * 租户名称
	 */
	@ApiModelProperty(value = "租户名称")
	private String tenantName;

	/**
	 * 是否启用
	 */
	@ApiModelProperty(value = "是否启用")
	private Boolean enabled;

	/**
	 * 联系人
	 */
	@ApiModelProperty(value = "联系人")
	private String linkman;

	/**
	 * 联系电话
	 */
	@ApiModelProperty(value = "联系电话")
	private String contactNumber;

	/**
	 * schema名称
	 */
	@ApiModelProperty(value = "schema名称")
	private String schemaName;

	/**
	 * 域名地址
	 */
	@ApiModelProperty(value = "域名地址")
	private String tenantDomain;

	/**
	 * 租户自定义域名
	 */
	@ApiModelProperty(value = "租户自定义域名")
	private String customDomain;

	/**
	 * Only industry and customer set a Swagger position, so the docs list them after the
	 * unpositioned fields, which default to 0. Each holds a code from the UDC domain named in its
	 * description.
	 */
	@ApiModelProperty(value = "所属行业，[UDC]COM:INDUSTRY", position = 33)
	private String industry;

	@ApiModelProperty(value = "所属客户，[UDC]SYS:CUSTOMER", position = 34)
	private String customer;
}
