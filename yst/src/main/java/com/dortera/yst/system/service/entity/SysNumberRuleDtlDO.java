/*
 * JPA entity for one detail row of a numbering rule in sys_number_rule_dtl. Several rows can share
 * one ruleId.
 */
package com.dortera.yst.system.service.entity;

import com.dortera.yst.common.base.BaseModel;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 发号器规则明细
 */
@Entity
@Table(name = "sys_number_rule_dtl")
@Getter
@Setter
public class SysNumberRuleDtlDO extends BaseModel {

    private static final long serialVersionUID = 2203584617313371552L;

    /**
     * Holds the id of the owning SysNumberRuleDO. Detail rows are fetched and bulk-deleted through
     * this column.
     */
    private Long ruleId;
    /** 取号类型，见SysNumTypeEnum */
    private String numberType;
    /** 取号模式：固定字符、日期格式或下一编号的编码 */
    private String numberPattern;
}
