-- 租户服务：租户、租户用户、租户数据库创建记录、租户发号器绑定、数据源
-- 实体基类（BaseModel）的列：id, tenant_id, create_user_id, creator, create_time, modify_user_id, updater, modify_time,
-- delete_flag, audit_data_version, remark, sec_bu_id, sec_ou_id, sec_user_id

create table sys_tenant
(
    id                 bigint       not null primary key,
    tenant_code        varchar(255) not null comment '租户编码',
    tenant_name        varchar(255) not null comment '租户名称',
    sys_user_id        bigint       not null comment '管理员用户ID',
    admin_account      varchar(255) not null comment '管理员登录账号',
    tenant_type        varchar(255) not null comment '租户类型',
    enabled            tinyint(1)   default 0 comment '是否启用',
    linkman            varchar(255) default '' comment '联系人',
    contact_number     varchar(255) default '' comment '联系电话',
    address            varchar(255) default '' comment '联系地址',
    tenant_isolation   varchar(255) not null comment '租户数据隔离策略（DATABASE、SCHEMA、FIELD）',
    db_initialized     tinyint(1)   default 0 comment '数据库是否已初始化',
    database_source_id bigint       default null comment '租户数据隔离数据源',
    schema_name        varchar(255) default '' comment 'schema名称',
    tenant_domain      varchar(255) default '' comment '域名地址，二级域名部分',
    custom_domain      varchar(400) default '' comment '用户自己的域名',
    industry           varchar(255) comment '所属行业，[UDC]COM:INDUSTRY',
    customer           varchar(255) comment '所属客户，[UDC]SYS:CUSTOMER',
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
    index idx_sys_tenant_code (tenant_code)
) comment '平台租户表';

create table sys_tenant_user
(
    id                 bigint   not null primary key,
    sys_user_id        bigint   not null comment '用户ID',
    sys_tenant_id      bigint   not null comment '租户ID',
    bind_time          datetime not null comment '绑定时间',
    last_login_time    datetime comment '上次登录时间',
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
    index idx_tenant_user_user_id (sys_user_id),
    index idx_tenant_user_tenant_id (sys_tenant_id)
) comment '用户与租户的绑定关系';

create table sys_tenant_db_migrate
(
    id                  bigint       not null primary key,
    sys_tenant_id       bigint       not null comment '租户ID',
    app_code            varchar(255) not null comment '应用编码',
    tenant_isolation    varchar(255) not null comment '租户数据隔离策略',
    database_source_id  bigint       default null comment '租户数据隔离数据源',
    schema_name         varchar(255) default '' comment 'schema名称',
    migrate_success     tinyint(1)   default 0 comment '是否已成功',
    migrate_start_time  datetime comment '迁移开始时间',
    migrate_finish_time datetime comment '迁移结束时间',
    fail_reason         text comment '失败原因',
    tenant_id           bigint,
    create_user_id      bigint,
    creator             varchar(64),
    create_time         datetime,
    modify_user_id      bigint,
    updater             varchar(64),
    modify_time         datetime,
    delete_flag         int default 0,
    audit_data_version  int default 0,
    remark              varchar(255),
    sec_bu_id           bigint,
    sec_ou_id           bigint,
    sec_user_id         bigint,
    index idx_tenant_db_migrate_tenant_id (sys_tenant_id)
) comment '租户数据库的创建记录';

create table sys_tenant_number_rule
(
    id                 bigint   not null primary key,
    sys_tenant_id      bigint   not null comment '租户ID',
    sys_number_rule_id bigint   not null comment '发号器规则ID',
    bind_time          datetime not null comment '绑定时间',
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
    index idx_tenant_number_tenant_id (sys_tenant_id)
) comment '租户与发号器规则的绑定';

create table sys_database_source
(
    id                 bigint       not null primary key,
    dbs_name           varchar(64)  not null comment '数据源名称',
    dbs_driver_class   varchar(64)  not null comment '驱动类',
    dbs_url            varchar(256) not null comment '连接地址',
    dbs_username       varchar(64)  not null comment '用户名',
    dbs_password       varchar(64)  not null comment '密码',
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
    constraint uk_sys_database_source_name unique (dbs_name)
) comment '数据源表';
