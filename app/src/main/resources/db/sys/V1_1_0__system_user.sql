-- 系统域：用户、角色、数据角色、UDC码表
-- 实体基类（BaseModel）的列：id, tenant_id, create_user_id, creator, create_time, modify_user_id, updater, modify_time,
-- delete_flag, audit_data_version, remark, sec_bu_id, sec_ou_id, sec_user_id

create table sys_user
(
    id                 bigint       not null primary key,
    username           varchar(64)  not null comment '登录账号',
    password           varchar(255) comment '加密的密码',
    last_name          varchar(64),
    first_name         varchar(64),
    mobile             varchar(32),
    email              varchar(128),
    enabled            tinyint(1)   not null default 1,
    ou_id              bigint,
    ou_code            varchar(64),
    ou_name            varchar(128),
    bu_id              bigint,
    source_type        varchar(32) comment '用户来源',
    wechat_openid      varchar(64) comment '绑定的微信openid',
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
    constraint uk_sys_user_username unique (username),
    index idx_sys_user_mobile (mobile),
    index idx_sys_user_email (email),
    index idx_sys_user_wechat_openid (wechat_openid)
) comment '系统用户';

create table sys_user_role
(
    user_id bigint not null,
    role_id bigint not null,
    primary key (user_id, role_id)
) comment '用户的角色';

create table sys_user_data_role
(
    user_id      bigint not null,
    data_role_id bigint not null,
    primary key (user_id, data_role_id)
) comment '用户的数据角色';

create table sys_user_terminal
(
    user_id  bigint      not null,
    terminal varchar(32) not null comment '可登录的终端',
    primary key (user_id, terminal)
) comment '用户可登录的终端';

create table sys_role
(
    id                 bigint      not null primary key,
    code               varchar(64) not null,
    name               varchar(128),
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
    constraint uk_sys_role_code unique (code)
) comment '角色';

create table sys_data_role like sys_role;
alter table sys_data_role comment '数据角色';

create table sys_udc
(
    id           bigint      not null auto_increment primary key,
    domain_code  varchar(32) not null comment '领域编码',
    udc_code     varchar(64) not null comment 'UDC编码',
    udc_val_code varchar(64) not null comment '值编码',
    udc_val_name varchar(128) comment '值名称',
    val_sort_no  int default 0,
    constraint uk_sys_udc unique (domain_code, udc_code, udc_val_code)
) comment 'UDC码表';

-- 系统管理员：admin / password
insert into sys_user (id, username, password, first_name, enabled, source_type, create_time)
values (1, 'admin', '{bcrypt}$2a$10$3PsVVbVp7mu7LMt1HkqOwuohX58LXOjuzU8fGvdK94jAJsdrY8ycW', '系统管理员', 1, 'sys', now());
insert into sys_user_terminal (user_id, terminal) values (1, 'BACKEND');

insert into sys_role (id, code, name, create_time) values (1, 'TENANT_ADMIN', '租户管理员', now());
insert into sys_data_role (id, code, name, create_time) values (1, 'TENANT_ADMIN', '租户管理员', now());

insert into sys_udc (domain_code, udc_code, udc_val_code, udc_val_name, val_sort_no)
values ('COM', 'INDUSTRY', 'IT', '信息技术', 1),
       ('COM', 'INDUSTRY', 'MFG', '制造业', 2),
       ('COM', 'INDUSTRY', 'RETAIL', '零售', 3),
       ('SYS', 'CUSTOMER', 'ENTERPRISE', '企业客户', 1),
       ('SYS', 'CUSTOMER', 'PERSONAL', '个人客户', 2),
       ('COM', 'DOMAIN', 'SYS', '系统域', 1),
       ('COM', 'DOMAIN', 'SAL', '销售域', 2),
       ('COM', 'DOMAIN', 'PUR', '采购域', 3);
