package com.dortera.cloudt.tenant.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

@Data
@ApiModel(description = "租户测试数据")
public class TestDemoVO implements Serializable {

    private static final long serialVersionUID = -6335393578934813925L;

    /**
     * Carries only the business fields of TestDemoDO, without BaseModel audit columns.
     */
    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("年龄")
    private Integer age;

    @ApiModelProperty("加入时间")
    private LocalDateTime joinTime;
}
