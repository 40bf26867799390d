-- 测试用租户表
CREATE TABLE tenant_test_demo (
    id   BIGINT AUTO_INCREMENT PRIMARY KEY COMMENT 'ID',
    name VARCHAR(64) NOT NULL COMMENT '名称',
    KEY idx_tenant_test_demo_name (name)
) COMMENT = '租户测试数据';
