/*
 * Carries one user-to-tenant binding with its bind time, plus copies of tenant fields for display;
 * Lombok @Data supplies the accessors and value equality.
 */
package com.dortera.cloudt.tenant.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

@ApiModel(description="用户租户信息")
@Data
public class SysUserTenantVO implements Serializable {

    private static final long serialVersionUID = -8131848188770026539L;

    @ApiModelProperty("用户ID")
    private Long sysUserId;

    @ApiModelProperty("租户的唯一标识")
    private Long sysTenantId;

    @ApiModelProperty("绑定时间")
    private LocalDateTime bindTime;

    /**
     * Despite its label, this holds the tenant's String code; the numeric key is sysTenantId.
     */
    @ApiModelProperty("租户ID")
    private String tenantCode;

    @ApiModelProperty("租户名称")
    private String tenantName;

    /**
     * 域名地址
     */
    @ApiModelProperty("租户域名")
    private String tenantDomain;

    @ApiModelProperty("自定义域名")
    private String customDomain;


}
