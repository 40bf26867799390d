-- 发号器规则（租户绑定规则时复制到租户schema，其表结构相同）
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

insert into sys_number_rule (id, rule_code, rule_name, rule_class, sample_code, create_time)
values (1, 'SAL_SO', '销售订单号', 'SAL', 'SO20240101000001', now()),
       (2, 'PUR_PO', '采购订单号', 'PUR', 'PO20240101000001', now()),
       (3, 'SYS_USER', '用户编号', 'SYS', 'U000001', now());
insert into sys_number_rule_dtl (id, rule_id, number_type, number_pattern, create_time)
values (1, 1, 'FS', 'SO', now()),
       (2, 1, 'DT', 'yyyyMMdd', now()),
       (3, 1, 'NN', 'SAL_SO', now()),
       (4, 2, 'FS', 'PO', now()),
       (5, 2, 'DT', 'yyyyMMdd', now()),
       (6, 2, 'NN', 'PUR_PO', now()),
       (7, 3, 'FS', 'U', now()),
       (8, 3, 'NN', 'SYS_USER', now());
insert into sys_next_number (id, code, next_number, create_time)
values (1, 'SAL_SO', 1, now()),
       (2, 'PUR_PO', 1, now()),
       (3, 'SYS_USER', 1, now());
