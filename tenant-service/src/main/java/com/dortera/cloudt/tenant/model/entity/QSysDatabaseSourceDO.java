/*
 * Supplies typed Querydsl path expressions for the SysDatabaseSourceDO entity, so queries can
 * build predicates, orderings and projections on its columns without writing property names as
 * strings. The static instance is the usual query root. The audit, ownership, tenant and
 * soft-delete paths are taken from a QBaseModel bound to the same root. The five dbs* connection
 * paths are created directly on this class.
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
 * QSysDatabaseSourceDO is a Querydsl query type for SysDatabaseSourceDO
 */
public class QSysDatabaseSourceDO extends EntityPathBase<SysDatabaseSourceDO> {

    /**
     * Fixed so that serialized instances of this path class stay readable, since EntityPathBase is
     * Serializable.
     */
    private static final long serialVersionUID = -698713261L;

    /**
     * Shared default root whose variable name becomes the alias in rendered queries; a self-join
     * needs a second instance built with the String constructor and a different name.
     */
    public static final QSysDatabaseSourceDO sysDatabaseSourceDO = new QSysDatabaseSourceDO("sysDatabaseSourceDO");

    /**
     * Must stay declared above the inherited-field aliases: they read it by simple name in their
     * initializers, and a forward reference there would not compile.
     */
    public final QBaseModel _super = new QBaseModel(this);

    public final NumberPath<Integer> auditDataVersion = _super.auditDataVersion;

    public final DateTimePath<java.time.LocalDateTime> createTime = _super.createTime;

    public final NumberPath<Long> createUserId = _super.createUserId;

    public final StringPath creator = _super.creator;

    /**
     * The name passed to createString must match the entity's Java property, not a column name, or
     * the query fails when it is resolved.
     */
    public final StringPath dbsDriverClass = createString("dbsDriverClass");

    public final StringPath dbsName = createString("dbsName");

    public final StringPath dbsPassword = createString("dbsPassword");

    public final StringPath dbsUrl = createString("dbsUrl");

    public final StringPath dbsUsername = createString("dbsUsername");

    public final NumberPath<Integer> deleteFlag = _super.deleteFlag;

    public final NumberPath<Long> id = _super.id;

    public final DateTimePath<java.time.LocalDateTime> modifyTime = _super.modifyTime;

    public final NumberPath<Long> modifyUserId = _super.modifyUserId;

    public final StringPath remark = _super.remark;

    public final NumberPath<Long> secBuId = _super.secBuId;

    public final NumberPath<Long> secOuId = _super.secOuId;

    public final NumberPath<Long> secUserId = _super.secUserId;

    public final NumberPath<Long> tenantId = _super.tenantId;

    public final StringPath updater = _super.updater;

    public QSysDatabaseSourceDO(String variable) {
        super(SysDatabaseSourceDO.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Wraps an existing path of this entity type, reusing its type and metadata, so the same alias
     * is kept.
     */
    public QSysDatabaseSourceDO(Path<? extends SysDatabaseSourceDO> path) {
        super(path.getType(), path.getMetadata());
    }

    /**
     * Used when this entity is reached through other path metadata rather than as a standalone
     * root.
     */
    public QSysDatabaseSourceDO(PathMetadata metadata) {
        super(SysDatabaseSourceDO.class, metadata);
    }

}
