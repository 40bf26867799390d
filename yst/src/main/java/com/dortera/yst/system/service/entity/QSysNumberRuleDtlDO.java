/*
 * Querydsl path model for SysNumberRuleDtlDO, a number-rule detail line with a parent rule id, a
 * number type and a pattern. It sits on top of BaseModel paths reused from an embedded QBaseModel
 * bound to the same alias, so shared paths such as id and tenantId are the same objects in both.
 * Queries use the default instance or build one with their own alias.
 */
package com.dortera.yst.system.service.entity;

import com.dortera.yst.common.base.QBaseModel;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

/**
 * QSysNumberRuleDtlDO is a Querydsl query type for SysNumberRuleDtlDO
 */
public class QSysNumberRuleDtlDO extends EntityPathBase<SysNumberRuleDtlDO> {

    private static final long serialVersionUID = 1830371322L;

    /**
     * Default instance with the alias sysNumberRuleDtlDO.
     */
    public static final QSysNumberRuleDtlDO sysNumberRuleDtlDO = new QSysNumberRuleDtlDO("sysNumberRuleDtlDO");

    /**
     * Must come before the copied fields that read from it, because field initializers run in
     * textual order.
     */
    public final QBaseModel _super = new QBaseModel(this);

    public final NumberPath<Integer> auditDataVersion = _super.auditDataVersion;

    public final DateTimePath<java.time.LocalDateTime> createTime = _super.createTime;

    public final NumberPath<Long> createUserId = _super.createUserId;

    public final StringPath creator = _super.creator;

    public final NumberPath<Integer> deleteFlag = _super.deleteFlag;

    public final NumberPath<Long> id = _super.id;

    public final DateTimePath<java.time.LocalDateTime> modifyTime = _super.modifyTime;

    public final NumberPath<Long> modifyUserId = _super.modifyUserId;

    /**
     * String path for the pattern text of one detail line.
     */
    public final StringPath numberPattern = createString("numberPattern");

    public final StringPath numberType = createString("numberType");

    public final StringPath remark = _super.remark;

    /**
     * A plain numeric column rather than an entity path, so linking a detail to its rule needs an
     * explicit join condition on the rule id.
     */
    public final NumberPath<Long> ruleId = createNumber("ruleId", Long.class);

    public final NumberPath<Long> secBuId = _super.secBuId;

    public final NumberPath<Long> secOuId = _super.secOuId;

    public final NumberPath<Long> secUserId = _super.secUserId;

    public final NumberPath<Long> tenantId = _super.tenantId;

    public final StringPath updater = _super.updater;

    public QSysNumberRuleDtlDO(String variable) {
        super(SysNumberRuleDtlDO.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Copies another path's type and metadata so that its alias is reused.
     */
    public QSysNumberRuleDtlDO(Path<? extends SysNumberRuleDtlDO> path) {
        super(path.getType(), path.getMetadata());
    }

    public QSysNumberRuleDtlDO(PathMetadata metadata) {
        super(SysNumberRuleDtlDO.class, metadata);
    }

}
