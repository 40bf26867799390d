/*
 * Supplies typed Querydsl paths for SysTenantDbMigrateDO, a record of one migration run:
 * application code, target schema, isolation mode, data source, owning tenant, start and finish
 * times, a success flag and a failure reason. The static instance is the default root. Inherited
 * audit paths come from a QBaseModel bound to that root. sysTenantId and databaseSourceId are
 * plain numeric paths, so joins to the tenant or data source must be written as explicit equality
 * conditions.
 */
package com.dortera.cloudt.tenant.model.entity;

import com.dortera.yst.common.base.QBaseModel;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

/**
 * QSysTenantDbMigrateDO is a Querydsl query type for SysTenantDbMigrateDO
 */
public class QSysTenantDbMigrateDO extends EntityPathBase<SysTenantDbMigrateDO> {

    private static final long serialVersionUID = 715288828L;

    /**
     * Default root aliased sysTenantDbMigrateDO; self-joins, such as comparing two runs of one
     * tenant, need a second named instance.
     */
    public static final QSysTenantDbMigrateDO sysTenantDbMigrateDO = new QSysTenantDbMigrateDO("sysTenantDbMigrateDO");

    /**
     * Placed ahead of the inherited-field aliases, since their initializers read it by simple
     * name.
     */
    public final QBaseModel _super = new QBaseModel(this);

    public final StringPath appCode = createString("appCode");

    public final NumberPath<Integer> auditDataVersion = _super.auditDataVersion;

    public final DateTimePath<java.time.LocalDateTime> createTime = _super.createTime;

    public final NumberPath<Long> createUserId = _super.createUserId;

    public final StringPath creator = _super.creator;

    /**
     * Numeric key of the data source the run targeted; matched against a data source id in
     * explicit joins.
     */
    public final NumberPath<Long> databaseSourceId = createNumber("databaseSourceId", Long.class);

    public final NumberPath<Integer> deleteFlag = _super.deleteFlag;

    public final StringPath failReason = createString("failReason");

    public final NumberPath<Long> id = _super.id;

    /**
     * Two time paths of the same row can be compared directly, for example
     * migrateFinishTime.after(migrateStartTime); a null finish time makes that comparison match
     * nothing.
     */
    public final DateTimePath<java.time.LocalDateTime> migrateFinishTime = createDateTime("migrateFinishTime", java.time.LocalDateTime.class);

    public final DateTimePath<java.time.LocalDateTime> migrateStartTime = createDateTime("migrateStartTime", java.time.LocalDateTime.class);

    /**
     * Filtering runs with migrateSuccess.isFalse() leaves out rows where the flag is null; add
     * isNull() to include unfinished runs.
     */
    public final BooleanPath migrateSuccess = createBoolean("migrateSuccess");

    public final DateTimePath<java.time.LocalDateTime> modifyTime = _super.modifyTime;

    public final NumberPath<Long> modifyUserId = _super.modifyUserId;

    public final StringPath remark = _super.remark;

    public final StringPath schemaName = createString("schemaName");

    public final NumberPath<Long> secBuId = _super.secBuId;

    public final NumberPath<Long> secOuId = _super.secOuId;

    public final NumberPath<Long> secUserId = _super.secUserId;

    /**
     * Entity-level tenant reference, distinct from the inherited tenantId column; queries for one
     * tenant's runs must pick the intended one.
     */
    public final NumberPath<Long> sysTenantId = createNumber("sysTenantId", Long.class);

    public final NumberPath<Long> tenantId = _super.tenantId;

    public final StringPath tenantIsolation = createString("tenantIsolation");

    public final StringPath updater = _super.updater;

    /**
     * Builds a root path whose variable name is used as the query alias.
     */
    public QSysTenantDbMigrateDO(String variable) {
        super(SysTenantDbMigrateDO.class, PathMetadataFactory.forVariable(variable));
    }

    public QSysTenantDbMigrateDO(Path<? extends SysTenantDbMigrateDO> path) {
        super(path.getType(), path.getMetadata());
    }

    public QSysTenantDbMigrateDO(PathMetadata metadata) {
        super(SysTenantDbMigrateDO.class, metadata);
    }

}
