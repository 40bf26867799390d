-- 租户服务在每个租户schema中的表：租户数据测试表，及租户绑定时复制过来的发号器规则（与系统库的表结构相同）

create table test_demo
(
    id                 bigint      not null primary key,
    username           varchar(64) not null comment '用户名',
    age                int comment '年龄',
    join_time          datetime comment '加入时间',
    tenant_id          bigint,
    create_user_id     bigint,
    creator            varchar(64),
    create_time        datetime,
    modify_user_id     bigint,
    updater            varchar(64),
    modify_time        datetime,
    delete_flag        int default 0,
    audit_data_version int default 0,
    remark             varchar(255),
    sec_bu_id          bigint,
    sec_ou_id          bigint,
    sec_user_id        bigint
) comment '租户数据测试';

create table sys_number_rule
(
    id                 bigint      not null primary key,
    rule_code          varchar(64) not null,
    rule_name          varchar(128),
    rule_class         varchar(64) comment '规则分类，[UDC]COM:DOMAIN',
    sample_code        varchar(128) comment '编号示例',
    tenant_id          bigint,
    create_user_id     bigint,
    creator            varchar(64),
    create_time        datetime,
    modify_user_id     bigint,
    updater            varchar(64),
    modify_time        datetime,
    delete_flag        int default 0,
    audit_data_version int default 0,
    remark             varchar(255),
    sec_bu_id          bigint,
    sec_ou_id          bigint,
    sec_user_id        bigint,
    constraint uk_sys_number_rule_code unique (rule_code)
) comment '发号器规则';

create table sys_number_rule_dtl
(
    id                 bigint      not null primary key,
    rule_id            bigint      not null,
    number_type        varchar(16) not null comment '取号类型：FS固定字符，DT日期，NN自增序号',
    number_pattern     varchar(64) comment '固定字符、日期格式或下一编号的编码',
    tenant_id          bigint,
    create_user_id     bigint,
    creator            varchar(64),
    create_time        datetime,
    modify_user_id     bigint,
    updater            varchar(64),
    modify_time        datetime,
    delete_flag        int default 0,
    audit_data_version int default 0,
    remark             varchar(255),
    sec_bu_id          bigint,
    sec_ou_id          bigint,
    sec_user_id        bigint,
    index idx_sys_number_rule_dtl_rule_id (rule_id)
) comment '发号器规则明细';

create table sys_next_number
(
    id                 bigint      not null primary key,
    code               varchar(64) not null,
    next_number        bigint      not null default 1 comment '下一序号',
    tenant_id          bigint,
    create_user_id     bigint,
    creator            varchar(64),
    create_time        datetime,
    modify_user_id     bigint,
    updater            varchar(64),
    modify_time        datetime,
    delete_flag        int default 0,
    audit_data_version int default 0,
    remark             varchar(255),
    sec_bu_id          bigint,
    sec_ou_id          bigint,
    sec_user_id        bigint,
    constraint uk_sys_next_number_code unique (code)
) comment '下一编号';
