package com.dortera.cloudt.tenant.model.entity;

import com.dortera.yst.common.annotation.Comment;
import com.dortera.yst.common.base.BaseModel;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 租户数据测试表，位于各租户的schema
 */
@Entity
@Table(name = "test_demo")
@org.hibernate.annotations.Table(appliesTo = "test_demo", comment = "租户数据测试")
@Getter
@Setter
public class TestDemoDO extends BaseModel {

    private static final long serialVersionUID = -1510335738407545113L;

    /**
     * Required column, up to 64 characters. Age and join time may be null.
     */
    @Comment("用户名")
    @Column(name = "username", length = 64, nullable = false)
    private String username;

    @Comment("年龄")
    @Column(name = "age")
    private Integer age;

    @Comment("加入时间")
    @Column(name = "join_time")
    private LocalDateTime joinTime;
}
