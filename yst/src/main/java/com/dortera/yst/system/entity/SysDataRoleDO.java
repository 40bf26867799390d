/*
 * JPA entity for a data role in sys_data_role, adding only a code to the shared BaseModel columns.
 */
package com.dortera.yst.system.entity;

import com.dortera.yst.common.base.BaseModel;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 数据角色
 */
@Entity
@Table(name = "sys_data_role")
@Getter
@Setter
public class SysDataRoleDO extends BaseModel {

    private static final long serialVersionUID = 4316830117536253081L;

    private String code;
}
