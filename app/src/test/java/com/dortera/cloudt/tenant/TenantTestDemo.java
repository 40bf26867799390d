package com.dortera.cloudt.tenant;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 测试实体, 表由测试的租户脚本创建
 */
@Entity
@Table(name = "tenant_test_demo")
public class TenantTestDemo {
    /**
     * The id is assigned by the database identity column on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    Long id;
    String name;

    /**
     * JPA needs a public no-argument constructor.
     */
    public TenantTestDemo() {
    }

    TenantTestDemo(String name) {
        this.name = name;
    }
}
