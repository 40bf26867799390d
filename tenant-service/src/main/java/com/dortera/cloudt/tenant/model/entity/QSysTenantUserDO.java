/*
 * Supplies typed Querydsl paths for SysTenantUserDO, which links a tenant id with a user id and
 * carries a bind time and a last-login time. The static instance is the default root. Inherited
 * audit and tenant paths come from a QBaseModel attached to the same root, and the link-specific
 * paths are created directly. Both ids are numeric paths, so tenant or user details need explicit
 * join conditions on them.
 */
package com.dortera.cloudt.tenant.model.entity;

import com.dortera.yst.common.base.QBaseModel;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

/**
 * QSysTenantUserDO is a Querydsl query type for SysTenantUserDO
 */
public class QSysTenantUserDO extends EntityPathBase<SysTenantUserDO> {

    private static final long serialVersionUID = -720605518L;

    /**
     * Default root aliased sysTenantUserDO; a query comparing two links needs a second instance
     * with another name.
     */
    public static final QSysTenantUserDO sysTenantUserDO = new QSysTenantUserDO("sysTenantUserDO");

    /**
     * Kept above the inherited aliases, which read it during field initialization.
     */
    public final QBaseModel _super = new QBaseModel(this);

    public final NumberPath<Integer> auditDataVersion = _super.auditDataVersion;

    /**
     * When the link was made; usable in range filters and ordering.
     */
    public final DateTimePath<java.time.LocalDateTime> bindTime = createDateTime("bindTime", java.time.LocalDateTime.class);

    public final DateTimePath<java.time.LocalDateTime> createTime = _super.createTime;

    public final NumberPath<Long> createUserId = _super.createUserId;

    public final StringPath creator = _super.creator;

    public final NumberPath<Integer> deleteFlag = _super.deleteFlag;

    public final NumberPath<Long> id = _super.id;

    /**
     * Null until recorded, so before() or after() filters skip such rows unless isNull() is added.
     */
    public final DateTimePath<java.time.LocalDateTime> lastLoginTime = createDateTime("lastLoginTime", java.time.LocalDateTime.class);

    public final DateTimePath<java.time.LocalDateTime> modifyTime = _super.modifyTime;

    public final NumberPath<Long> modifyUserId = _super.modifyUserId;

    public final StringPath remark = _super.remark;

    public final NumberPath<Long> secBuId = _super.secBuId;

    public final NumberPath<Long> secOuId = _super.secOuId;

    public final NumberPath<Long> secUserId = _super.secUserId;

    /**
     * Entity-level tenant key, not the inherited tenantId; they are separate columns.
     */
    public final NumberPath<Long> sysTenantId = createNumber("sysTenantId", Long.class);

    /**
     * Numeric user key; joining to a user row requires an explicit equality on this value.
     */
    public final NumberPath<Long> sysUserId = createNumber("sysUserId", Long.class);

    public final NumberPath<Long> tenantId = _super.tenantId;

    public final StringPath updater = _super.updater;

    /**
     * The variable name given here is the alias used in generated queries.
     */
    public QSysTenantUserDO(String variable) {
        super(SysTenantUserDO.class, PathMetadataFactory.forVariable(variable));
    }

    public QSysTenantUserDO(Path<? extends SysTenantUserDO> path) {
        super(path.getType(), path.getMetadata());
    }

    public QSysTenantUserDO(PathMetadata metadata) {
        super(SysTenantUserDO.class, metadata);
    }

}
