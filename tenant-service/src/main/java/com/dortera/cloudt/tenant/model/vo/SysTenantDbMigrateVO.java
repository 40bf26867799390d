/*
 * Carries one database migration record for an application to API clients: start and finish times,
 * a success flag and a failure reason. Lombok @Data generates accessors, equals, hashCode and
 * toString, and the position values order fields in the Swagger schema.
 */
package com.dortera.cloudt.tenant.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

@Data
@ApiModel(description = "数据库更新记录")
public class SysTenantDbMigrateVO implements Serializable {

    private static final long serialVersionUID = -2860862323547792741L;

    @ApiModelProperty(value = "记录ID", position = 1)
    private Long id;

    @ApiModelProperty(value = "应用编码", position = 2)
    private String appCode;

    @ApiModelProperty(value = "创建开始时间", position = 3)
    private LocalDateTime migrateStartTime;

    /**
     * A Boolean wrapper, so it can be null as well as true or false.
     */
    @ApiModelProperty(value = "是否创建成功", position = 4)
    private Boolean migrateSuccess;

    @ApiModelProperty(value = "创建结束时间", position = 5)
    private LocalDateTime migrateFinishTime;

    /**
     * Nothing in this class ties it to migrateSuccess, so each is set separately.
     */
    @ApiModelProperty(value = "失败原因", position = 6)
    private String failReason;
}
