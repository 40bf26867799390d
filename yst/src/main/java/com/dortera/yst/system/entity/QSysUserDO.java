/*
 * Querydsl path model for the SysUserDO entity, used to write type-checked queries against users.
 * The shared audit, tenant and soft-delete paths come from an embedded QBaseModel bound to this
 * same path, so sysUserDO.id and sysUserDO._super.id are the same object, while the user-specific
 * columns get their own paths. The three element collections, role ids, data role ids and
 * terminals, are exposed as set paths that queries can join or test for membership.
 */
package com.dortera.yst.system.entity;

import com.dortera.yst.common.base.QBaseModel;
import com.dortera.yst.common.constant.Terminal;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.EnumPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.SetPath;
import com.querydsl.core.types.dsl.StringPath;

/**
 * QSysUserDO is a Querydsl query type for SysUserDO
 */
public class QSysUserDO extends EntityPathBase<SysUserDO> {

    private static final long serialVersionUID = 1427368953L;

    /**
     * Default instance with the alias sysUserDO, for queries that need only one user alias.
     */
    public static final QSysUserDO sysUserDO = new QSysUserDO("sysUserDO");

    /**
     * Built from this instance, so its paths resolve under this alias. It must be declared before
     * the fields copied from it, because field initializers run in textual order.
     */
    public final QBaseModel _super = new QBaseModel(this);

    public final NumberPath<Integer> auditDataVersion = _super.auditDataVersion;

    /**
     * User-specific column with its own path, unlike the copied BaseModel fields around it.
     */
    public final NumberPath<Long> buId = createNumber("buId", Long.class);

    public final DateTimePath<java.time.LocalDateTime> createTime = _super.createTime;

    public final NumberPath<Long> createUserId = _super.createUserId;

    public final StringPath creator = _super.creator;

    /**
     * Set path over the data role ids kept in sys_user_data_role, one row per id.
     */
    public final SetPath<Long, NumberPath<Long>> dataRoleIds = this.<Long, NumberPath<Long>>createSet("dataRoleIds", Long.class, NumberPath.class, PathInits.DIRECT2);

    public final NumberPath<Integer> deleteFlag = _super.deleteFlag;

    public final StringPath email = createString("email");

    public final BooleanPath enabled = createBoolean("enabled");

    public final StringPath firstName = createString("firstName");

    public final NumberPath<Long> id = _super.id;

    public final StringPath lastName = createString("lastName");

    public final StringPath mobile = createString("mobile");

    public final DateTimePath<java.time.LocalDateTime> modifyTime = _super.modifyTime;

    public final NumberPath<Long> modifyUserId = _super.modifyUserId;

    public final StringPath ouCode = createString("ouCode");

    public final NumberPath<Long> ouId = createNumber("ouId", Long.class);

    public final StringPath ouName = createString("ouName");

    public final StringPath password = createString("password");

    public final StringPath remark = _super.remark;

    /**
     * Set path over the role ids kept in sys_user_role.
     */
    public final SetPath<Long, NumberPath<Long>> roleIds = this.<Long, NumberPath<Long>>createSet("roleIds", Long.class, NumberPath.class, PathInits.DIRECT2);

    public final NumberPath<Long> secBuId = _super.secBuId;

    public final NumberPath<Long> secOuId = _super.secOuId;

    public final NumberPath<Long> secUserId = _super.secUserId;

    public final StringPath sourceType = createString("sourceType");

    public final NumberPath<Long> tenantId = _super.tenantId;

    /**
     * Set path whose elements are Terminal enum paths, matching the enum-name storage in
     * sys_user_terminal.
     */
    public final SetPath<Terminal, EnumPath<Terminal>> terminals = this.<Terminal, EnumPath<Terminal>>createSet("terminals", Terminal.class, EnumPath.class, PathInits.DIRECT2);

    public final StringPath updater = _super.updater;

    public final StringPath username = createString("username");

    public final StringPath wechatOpenid = createString("wechatOpenid");

    public QSysUserDO(String variable) {
        super(SysUserDO.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Copies another path's type and metadata, so the paths can reuse a user alias created
     * elsewhere.
     */
    public QSysUserDO(Path<? extends SysUserDO> path) {
        super(path.getType(), path.getMetadata());
    }

    public QSysUserDO(PathMetadata metadata) {
        super(SysUserDO.class, metadata);
    }

}
