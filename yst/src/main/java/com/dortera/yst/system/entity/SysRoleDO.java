/*
 * JPA entity for a role in sys_role, adding only a code to the BaseModel columns.
 */
package com.dortera.yst.system.entity;

import com.dortera.yst.common.base.BaseModel;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 角色
 */
@Entity
@Table(name = "sys_role")
@Getter
@Setter
public class SysRoleDO extends BaseModel {

    private static final long serialVersionUID = -2378153018306536853L;

    private String code;
}
