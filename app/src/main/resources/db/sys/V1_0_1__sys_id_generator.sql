-- ID生成器的worker分配（dortera.cloudt.id.assigner-type=DATABASE），唯一键保证worker独占
create table sys_id_generator
(
    id               varchar(32) not null comment '主键' primary key,
    gen_type         varchar(32) comment 'ID生成方案',
    data_center_name varchar(128) comment '数据中心名称（应用名称）',
    data_center_id   bigint      not null comment '数据中心ID，-1为不区分',
    worker_id        bigint      not null comment '工作机器ID，-1为只占用数据中心',
    instance_ip      varchar(64) comment '实例IP',
    create_time      datetime comment '创建时间',
    modify_time      datetime comment '最后存活时间',
    constraint uk_sys_id_generator_worker unique (data_center_id, worker_id)
) comment 'ID生成器worker分配';
