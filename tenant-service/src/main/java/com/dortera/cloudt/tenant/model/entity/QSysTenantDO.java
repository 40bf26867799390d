/*
 * Supplies typed Querydsl paths for SysTenantDO, covering tenant identity, contact details,
 * domains, isolation mode, schema name and database assignment. The static instance is the default
 * root. Inherited audit and tenant paths come from a QBaseModel sharing that root, and
 * entity-specific paths are created here. databaseSourceId and sysUserId are plain Long paths
 * rather than association paths. Reaching the linked data source or user therefore needs an
 * explicit join condition, for example comparing databaseSourceId with
 * QSysDatabaseSourceDO.sysDatabaseSourceDO.id.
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
 * QSysTenantDO is a Querydsl query type for SysTenantDO
 */
public class QSysTenantDO extends EntityPathBase<SysTenantDO> {

    private static final long serialVersionUID = -502908025L;

    /**
     * Default root aliased sysTenantDO; create a separately named instance whenever the same
     * entity appears twice in one query.
     */
    public static final QSysTenantDO sysTenantDO = new QSysTenantDO("sysTenantDO");

    /**
     * Declared before the inherited-field aliases that read from it, which Java's textual
     * initializer order requires.
     */
    public final QBaseModel _super = new QBaseModel(this);

    public final StringPath address = createString("address");

    public final StringPath adminAccount = createString("adminAccount");

    public final NumberPath<Integer> auditDataVersion = _super.auditDataVersion;

    public final StringPath contactNumber = createString("contactNumber");

    public final DateTimePath<java.time.LocalDateTime> createTime = _super.createTime;

    public final NumberPath<Long> createUserId = _super.createUserId;

    public final StringPath creator = _super.creator;

    public final StringPath customDomain = createString("customDomain");

    public final StringPath customer = createString("customer");

    /**
     * A numeric key only; equality against a data source id is how tenant and data source rows are
     * matched in a query.
     */
    public final NumberPath<Long> databaseSourceId = createNumber("databaseSourceId", Long.class);

    /**
     * Boolean path; isTrue() and isFalse() both skip rows where the column is null, so checking
     * for an unset flag needs isNull().
     */
    public final BooleanPath dbInitialized = createBoolean("dbInitialized");

    public final NumberPath<Integer> deleteFlag = _super.deleteFlag;

    public final BooleanPath enabled = createBoolean("enabled");

    public final NumberPath<Long> id = _super.id;

    public final StringPath industry = createString("industry");

    public final StringPath linkman = createString("linkman");

    public final DateTimePath<java.time.LocalDateTime> modifyTime = _super.modifyTime;

    public final NumberPath<Long> modifyUserId = _super.modifyUserId;

    public final StringPath remark = _super.remark;

    public final StringPath schemaName = createString("schemaName");

    public final NumberPath<Long> secBuId = _super.secBuId;

    public final NumberPath<Long> secOuId = _super.secOuId;

    public final NumberPath<Long> secUserId = _super.secUserId;

    /**
     * Numeric key path; joining to a user row requires an explicit condition on this value.
     */
    public final NumberPath<Long> sysUserId = createNumber("sysUserId", Long.class);

    public final StringPath tenantCode = createString("tenantCode");

    public final StringPath tenantDomain = createString("tenantDomain");

    /**
     * Inherited tenantId is a separate column from this row's own id, so filtering by one does not
     * restrict the other.
     */
    public final NumberPath<Long> tenantId = _super.tenantId;

    public final StringPath tenantIsolation = createString("tenantIsolation");

    public final StringPath tenantName = createString("tenantName");

    public final StringPath tenantType = createString("tenantType");

    public final StringPath updater = _super.updater;

    /**
     * Creates a new root whose given name serves as the alias in generated queries.
     */
    public QSysTenantDO(String variable) {
        super(SysTenantDO.class, PathMetadataFactory.forVariable(variable));
    }

    public QSysTenantDO(Path<? extends SysTenantDO> path) {
        super(path.getType(), path.getMetadata());
    }

    public QSysTenantDO(PathMetadata metadata) {
        super(SysTenantDO.class, metadata);
    }

}
