/*
 * Holds the filters for querying a tenant's number rules and extends AbstractOrderQueryParam. Only
 * sysTenantId is required; the other filters may be left null.
 */
package com.dortera.cloudt.tenant.model.vo.params;

import com.dortera.yst.common.base.param.AbstractOrderQueryParam;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import javax.validation.constraints.NotNull;

@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel(description = "租户发号器查询参数")
public class SysTenantNumberRuleQueryParamVO extends AbstractOrderQueryParam {
    private static final long serialVersionUID = 1821843648427770533L;

    @ApiModelProperty("租户ID")
    @NotNull(message = "租户ID为空")
    private Long sysTenantId;

    /**
     * As a Boolean this can be true, false or null.
     */
    @ApiModelProperty("是否是绑定过的")
    private Boolean bound;

    @ApiModelProperty("规则编码")
    private String ruleCode;

    @ApiModelProperty("规则名称，模糊查询")
    private String ruleName;

    @ApiModelProperty("规则分类码")
    private String ruleClass;
}
