package com.dortera.cloudt.tenant.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

@Data
@ApiModel(description = "租户信息")
public class ApiTenantVO implements Serializable {

    private static final long serialVersionUID = 4262536428731385067L;

    /**
     * Numeric primary key of the tenant. The tenantCode below is a separate business code string.
     */
    @ApiModelProperty("租户ID")
    private Long id;

    @ApiModelProperty("租户编码")
    private String tenantCode;

    @ApiModelProperty("租户名称")
    private String tenantName;

    @ApiModelProperty("联系人")
    private String linkman;

    @ApiModelProperty("联系电话")
    private String contactNumber;

    @ApiModelProperty("联系地址")
    private String address;

    @ApiModelProperty("域名地址")
    private String tenantDomain;

    @ApiModelProperty("租户自定义域名")
    private String customDomain;

    /**
     * Holds the UDC code value, not its display name. The same applies to customer below.
     */
    @ApiModelProperty("所属行业，[UDC]COM:INDUSTRY")
    private String industry;

    @ApiModelProperty("所属客户，[UDC]SYS:CUSTOMER")
    private String customer;
}
