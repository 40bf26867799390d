/*
 * JPA entity for a system user in sys_user. It holds identity, contact, organization and
 * login-source fields plus three eagerly loaded sets stored in join tables keyed by user_id.
 * @DynamicUpdate makes Hibernate write only the changed columns on update.
 */
package com.dortera.yst.system.entity;

import com.dortera.yst.common.base.BaseModel;
import com.dortera.yst.common.constant.Terminal;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 系统用户
 */
@Entity
@Table(name = "sys_user")
@DynamicUpdate
@Getter
@Setter
public class SysUserDO extends BaseModel {

    private static final long serialVersionUID = 5914379373405447416L;

    private String username;
    /** 加密后的密码 */
    private String password;
    private String lastName;
    private String firstName;
    private String mobile;
    private String email;
    private Boolean enabled;
    private Long ouId;
    private String ouCode;
    private String ouName;
    private Long buId;
    private String sourceType;
    private String wechatOpenid;

    /**
     * Eager loading fills the role ids whenever a user is read; starting with an empty set keeps
     * new entities from holding null.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "sys_user_role", joinColumns = @JoinColumn(name = "user_id"))
    @Column(name = "role_id")
    private Set<Long> roleIds = new HashSet<>();

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "sys_user_data_role", joinColumns = @JoinColumn(name = "user_id"))
    @Column(name = "data_role_id")
    private Set<Long> dataRoleIds = new HashSet<>();

    /**
     * Stored as enum names, so renaming a Terminal constant leaves existing rows unreadable.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "sys_user_terminal", joinColumns = @JoinColumn(name = "user_id"))
    @Column(name = "terminal")
    @Enumerated(EnumType.STRING)
    private Set<Terminal> terminals = new HashSet<>();
}
