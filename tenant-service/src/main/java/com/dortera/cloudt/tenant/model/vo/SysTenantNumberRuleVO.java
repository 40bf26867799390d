/*
 * Describes a number rule as seen by one tenant. It joins the binding fields (tenant, rule, bound
 * flag, bind time) with the rule's code, name, class and sample number. Lombok @Data supplies
 * accessors, equals and hashCode.
 */
package com.dortera.cloudt.tenant.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

@Data
@ApiModel(description = "租户的发号器")
public class SysTenantNumberRuleVO implements Serializable {

    private static final long serialVersionUID = 6456004547979416187L;

    @ApiModelProperty("绑定记录ID")
    private Long id;

    @ApiModelProperty("租户ID")
    private Long sysTenantId;

    @ApiModelProperty("发号器规则ID")
    private Long sysNumberRuleId;

    /**
     * A Boolean wrapper, so it may be null besides true or false.
     */
    @ApiModelProperty("是否已绑定")
    private Boolean bound;

    @ApiModelProperty("绑定时间")
    private LocalDateTime bindTime;

    @ApiModelProperty("规则编号")
    private String ruleCode;

    @ApiModelProperty("规则名称")
    private String ruleName;

    /**
     * Values come from the UDC code set COM:DOMAIN; ruleClassName holds their display name.
     */
    @ApiModelProperty("规则分类码：[UDC]COM:DOMAIN")
    private String ruleClass;

    @ApiModelProperty("规则分类码名称")
    private String ruleClassName;

    @ApiModelProperty("取号示例")
    private String sampleCode;

    @ApiModelProperty("发号器创建时间")
    private LocalDateTime createTime;
}
