/*
 * Mapped superclass giving every entity a generated Long id plus tenant, audit, soft-delete,
 * version, remark and data-permission columns, with deleteFlag and auditDataVersion starting at 0.
 */
package com.dortera.yst.common.base;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

/**
 * 实体基类：ID由上下文库的ID生成器（CloudtIdCreator）发号，及审计、租户、数据权限字段
 */
@Getter
@Setter
@MappedSuperclass
public abstract class BaseModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Hibernate resolves the generator by the class name in strategy, so moving or renaming that
     * class breaks persisting every subclass entity.
     */
    @Id
    @GeneratedValue(generator = "cloudtId")
    @GenericGenerator(name = "cloudtId", strategy = "com.dortera.cloudt.context.id.support.CloudtJpaIdGenerator")
    private Long id;

    private Long tenantId;
    private Long createUserId;
    private String creator;
    private LocalDateTime createTime;
    private Long modifyUserId;
    private String updater;
    private LocalDateTime modifyTime;
    /** 删除标记：0未删除，1已删除 */
    private Integer deleteFlag = 0;
    /**
     * Starts at 0 on each new entity.
     */
    private Integer auditDataVersion = 0;
    private String remark;
    private Long secBuId;
    private Long secOuId;
    private Long secUserId;
}
