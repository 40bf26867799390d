/*
 * JPA entity for the sys_number_rule table, holding one numbering rule. Detail rows in
 * sys_number_rule_dtl point back to it by ruleId, and ruleCode is the key the repo queries match
 * on.
 */
package com.dortera.yst.system.service.entity;

import com.dortera.yst.common.base.BaseModel;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 发号器规则
 */
@Entity
@Table(name = "sys_number_rule")
@Getter
@Setter
public class SysNumberRuleDO extends BaseModel {

    private static final long serialVersionUID = -6651720165393893745L;

    /**
     * ruleCode is the lookup key for filterCode and getIdsByCode.
     */
    private String ruleCode;
    private String ruleName;
    /** 规则分类（UDC：COM.DOMAIN） */
    private String ruleClass;
    /** 编号示例 */
    private String sampleCode;
}
