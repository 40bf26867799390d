/*
 * Supplies typed Querydsl paths for TestDemoDO, with username, age and join time alongside the
 * inherited audit and tenant paths. The static instance is the default root, and the inherited
 * paths are aliases into a QBaseModel bound to that root.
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
 * QTestDemoDO is a Querydsl query type for TestDemoDO
 */
public class QTestDemoDO extends EntityPathBase<TestDemoDO> {

    private static final long serialVersionUID = 1176001883L;

    /**
     * Default root aliased testDemoDO; create another named instance to reference the entity twice
     * in one query.
     */
    public static final QTestDemoDO testDemoDO = new QTestDemoDO("testDemoDO");

    /**
     * Must precede the inherited aliases, which dereference it by simple name during
     * initialization.
     */
    public final QBaseModel _super = new QBaseModel(this);

    /**
     * Integer path supporting numeric predicates such as goe(18) or between(20, 30), the latter
     * inclusive at both ends.
     */
    public final NumberPath<Integer> age = createNumber("age", Integer.class);

    public final NumberPath<Integer> auditDataVersion = _super.auditDataVersion;

    public final DateTimePath<java.time.LocalDateTime> createTime = _super.createTime;

    public final NumberPath<Long> createUserId = _super.createUserId;

    public final StringPath creator = _super.creator;

    public final NumberPath<Integer> deleteFlag = _super.deleteFlag;

    public final NumberPath<Long> id = _super.id;

    /**
     * Date-time path; before(), after() and between() compare LocalDateTime values, and rows with
     * a null join time match none of these.
     */
    public final DateTimePath<java.time.LocalDateTime> joinTime = createDateTime("joinTime", java.time.LocalDateTime.class);

    public final DateTimePath<java.time.LocalDateTime> modifyTime = _super.modifyTime;

    public final NumberPath<Long> modifyUserId = _super.modifyUserId;

    public final StringPath remark = _super.remark;

    public final NumberPath<Long> secBuId = _super.secBuId;

    public final NumberPath<Long> secOuId = _super.secOuId;

    public final NumberPath<Long> secUserId = _super.secUserId;

    public final NumberPath<Long> tenantId = _super.tenantId;

    public final StringPath updater = _super.updater;

    /**
     * String path; like() takes SQL wildcards, for example like("a%") matches names starting with
     * a.
     */
    public final StringPath username = createString("username");

    /**
     * The name passed in becomes the query alias of the new root.
     */
    public QTestDemoDO(String variable) {
        super(TestDemoDO.class, PathMetadataFactory.forVariable(variable));
    }

    public QTestDemoDO(Path<? extends TestDemoDO> path) {
        super(path.getType(), path.getMetadata());
    }

    public QTestDemoDO(PathMetadata metadata) {
        super(TestDemoDO.class, metadata);
    }

}
