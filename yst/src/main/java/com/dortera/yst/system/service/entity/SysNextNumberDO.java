/*
 * JPA entity for the sys_next_number table, one row per counter. Its code field is the key that
 * SysNextNumberRepoProc uses to load rows or to check which codes already exist.
 */
package com.dortera.yst.system.service.entity;

import com.dortera.yst.common.base.BaseModel;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 下一编号（自增序号），序号值在表的next_number列
 */
@Entity
@Table(name = "sys_next_number")
@Getter
@Setter
public class SysNextNumberDO extends BaseModel {

    private static final long serialVersionUID = -3806306434302458130L;

    private String code;
}
