/*
 * Carries the criteria for a tenant query: a tenant name and a tenant code, added to what the
 * inherited AbstractOrderQueryParam holds. Lombok generates the accessors, and its equals and
 * hashCode also compare the inherited fields.
 */
package com.dortera.cloudt.tenant.model.vo.params;

import com.dortera.yst.common.base.param.AbstractOrderQueryParam;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * <p>Title: ApiTenantQueryParamVO</p>
 * <p>Description: 租户查询参数</p>
 */
@Data
@ApiModel(description = "租户查询参数")
@EqualsAndHashCode(callSuper = true)
public class ApiTenantQueryParamVO extends AbstractOrderQueryParam {

    /**
     * Pins the serialization version so that the stream format does not depend on the class's
     * computed default.
     */
    private static final long serialVersionUID = -135417197188616639L;

    /**
     * 租户名称
     */
    @ApiModelProperty(value = "租户名称，模糊查询")
    private String tenantName;

    /**
     * 租户编码
     */
    @ApiModelProperty(value = "租户编码，精确查询")
    private String tenantCode;
}
