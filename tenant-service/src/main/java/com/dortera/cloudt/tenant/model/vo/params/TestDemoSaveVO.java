package com.dortera.cloudt.tenant.model.vo.params;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

@Data
@ApiModel(description = "租户测试数据保存参数")
public class TestDemoSaveVO implements Serializable {

    private static final long serialVersionUID = 3020484611409557393L;

    /**
     * The only field accepted on save; age and join time are not taken from the request.
     */
    @ApiModelProperty(value = "用户名", required = true)
    private String username;
}
