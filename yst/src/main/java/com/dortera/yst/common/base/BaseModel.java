package com.dortera.yst.common.base;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.Setter;

/**
 * 实体基类：主键、所属租户、审计与逻辑删除字段
 */
@Getter
@Setter
@MappedSuperclass
public abstract class BaseModel implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long tenantId;
    private String remark;
    private Long createUserId;
    private String creator;
    private LocalDateTime createTime;
    private Long modifyUserId;
    private String updater;
    private LocalDateTime modifyTime;
    /** 逻辑删除，0：未删除，1：已删除 */
    private Integer deleteFlag = 0;
    private Integer auditDataVersion = 0;
    private Long secBuId;
    private Long secUserId;
    private Long secOuId;
}
