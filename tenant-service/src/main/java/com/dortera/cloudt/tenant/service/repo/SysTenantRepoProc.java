/*
 * Holds the tenant table's hand-written Querydsl operations: single-column bulk updates by id,
 * duplicate checks on code, schema and domain columns, and filtered reads projected into
 * SysTenantVO or the narrower ApiTenantVO. The updates are JPA bulk statements, so they bypass
 * entities already loaded in the persistence context and need an active transaction. The paged
 * reads build a predicate, select through a projection helper and pass paging to the inherited
 * queryByPage.
 */
package com.dortera.cloudt.tenant.service.repo;

import com.dortera.cloudt.tenant.model.entity.QSysTenantDO;
import com.dortera.cloudt.tenant.model.entity.SysTenantDO;
import com.dortera.cloudt.tenant.model.vo.ApiTenantVO;
import com.dortera.cloudt.tenant.model.vo.SysTenantVO;
import com.dortera.cloudt.tenant.model.vo.params.ApiTenantQueryParamVO;
import com.dortera.cloudt.tenant.model.vo.params.SysTenantQueryParam;
import com.dortera.yst.common.base.PagingVO;
import com.dortera.yst.core.common.BaseRepoProc;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;
import com.querydsl.jpa.impl.JPAQuery;

import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class SysTenantRepoProc extends BaseRepoProc<SysTenantDO> {

    private static final QSysTenantDO QDO = QSysTenantDO.sysTenantDO;

    public SysTenantRepoProc() {
        super(QDO);
    }

    /**
     * An unknown id updates nothing, and unlike the boolean-returning updates below, this method
     * gives no sign of it.
     */
    public void bindDatasourceId(Long id, Long datasourceId) {
        jpaQueryFactory.update(QDO)
                .set(QDO.databaseSourceId, datasourceId)
                .where(QDO.id.eq(id))
                .execute();
    }

    /**
     * Reads only the databaseSourceId column, through the inherited getValue helper.
     */
    public Long getDatasourceId(Long id) {
        return getValue(QDO.databaseSourceId, id);
    }

    /**
     * Returns true when at least one row matched the id; false means no tenant has that id.
     */
    public boolean updateEnabled(Long id, boolean enabled) {
        long res = jpaQueryFactory.update(QDO)
                .set(QDO.enabled, enabled)
                .where(QDO.id.eq(id))
                .execute();
        return res > 0;
    }

    /** 删除租户数据库时在异步线程中调用，自带事务 */
    @Transactional(rollbackFor = Exception.class)
    public boolean updateDbInitialized(Long id, boolean dbInitialized) {
        // A bulk update throws without an active transaction, and the annotation supplies one on
        // the async thread. Spring applies it only through the bean proxy, so a call from inside
        // this class would not start one.
        long res = jpaQueryFactory.update(QDO)
                .set(QDO.dbInitialized, dbInitialized)
                .where(QDO.id.eq(id))
                .execute();
        return res > 0;
    }

    /**
     * These four checks hand the value, its column and excludeId, a tenant to leave out, to the
     * inherited exists helper.
     */
    public boolean existsTenantCode(String tenantCode, Long excludeId) {
        return exists(tenantCode, QDO.tenantCode, excludeId);
    }

    public boolean existsSchemaName(String schemaName, Long excludeId) {
        return exists(schemaName, QDO.schemaName, excludeId);
    }

    public boolean existsTenantDomain(String tenantDomain, Long excludeId) {
        return exists(tenantDomain, QDO.tenantDomain, excludeId);
    }

    public boolean existsCustomDomain(String customDomain, Long excludeId) {
        return exists(customDomain, QDO.customDomain, excludeId);
    }

    public PagingVO<SysTenantVO> query(SysTenantQueryParam param) {
        // Each condition is a supplier, and the conditions are combined with AND. Enabled,
        // industry and customer match exactly, while the other text fields match substrings.
        // Example: keyword "ab" with enabled true gives (tenantCode like '%ab%' or tenantName like
        // '%ab%') and enabled = true. Caller text is concatenated unchanged, so a '%' or '_' in it
        // also acts as a wildcard.
        final Predicate predicate = PredicateBuilder.builder()
                .andOnNotBlank(param.getKeyword(), () -> QDO.tenantCode.like("%" + param.getKeyword() + "%")
                        .or(QDO.tenantName.like("%" + param.getKeyword() + "%")))
                .andOnNotBlank(param.getTenantCode(), () -> QDO.tenantCode.like("%" + param.getTenantCode() + "%"))
                .andOnNotBlank(param.getTenantName(), () -> QDO.tenantName.like("%" + param.getTenantName() + "%"))
                .andOnNotNull(param.getEnabled(), () -> QDO.enabled.eq(param.getEnabled()))
                .andOnNotBlank(param.getLinkman(), () -> QDO.linkman.like("%" + param.getLinkman() + "%"))
                .andOnNotBlank(param.getContactNumber(), () -> QDO.contactNumber.like("%" + param.getContactNumber() + "%"))
                .andOnNotBlank(param.getSchemaName(), () -> QDO.schemaName.like("%" + param.getSchemaName() + "%"))
                .andOnNotBlank(param.getTenantDomain(), () -> QDO.tenantDomain.like("%" + param.getTenantDomain() + "%"))
                .andOnNotBlank(param.getCustomDomain(), () -> QDO.customDomain.like("%" + param.getCustomDomain() + "%"))
                .andOnNotBlank(param.getIndustry(), () -> QDO.industry.eq(param.getIndustry()))
                .andOnNotBlank(param.getCustomer(), () -> QDO.customer.eq(param.getCustomer()))
                .build();

        JPAQuery<SysTenantVO> jpaQuery = jpaQueryFactory.select(fieldsOfSysTenantVO())
                .from(QDO)
                .where(predicate);
        return queryByPage(jpaQuery, param.getPageRequest());
    }

    public List<ApiTenantVO> allApi() {
       // Returns every enabled tenant in one unpaged list.
       return jpaQueryFactory.select(fieldsOfApiTenantVO()).from(QDO)
                .where(QDO.enabled.eq(true)).fetch();
    }

    public PagingVO<ApiTenantVO> queryApi(ApiTenantQueryParamVO paramVO) {
        // Unlike allApi, this query has no enabled filter, so disabled tenants appear too. Tenant
        // code must match exactly, while tenantName and keyword both match a substring of the
        // tenant name only.
        final Predicate predicate = PredicateBuilder.builder()
                .andOnNotBlank(paramVO.getTenantCode(), () -> QDO.tenantCode.eq(paramVO.getTenantCode()))
                .andOnNotBlank(paramVO.getTenantName(), () -> QDO.tenantName.like("%" + paramVO.getTenantName() + "%"))
                .andOnNotBlank(paramVO.getKeyword(), () -> QDO.tenantName.like("%" + paramVO.getKeyword() + "%"))
                .build();

        JPAQuery<ApiTenantVO> jpaQuery = jpaQueryFactory.select(fieldsOfApiTenantVO()).from(QDO).where(predicate);
        return queryByPage(jpaQuery, paramVO.getPageRequest());
    }

    private static QBean<SysTenantVO> fieldsOfSysTenantVO() {
        // Projections.bean fills the VO through property setters by path name, so each listed
        // column needs a VO property of the same name.
        return Projections.bean(SysTenantVO.class,
                QDO.id,
                QDO.tenantCode,
                QDO.tenantName,
                QDO.enabled,
                QDO.linkman,
                QDO.contactNumber,
                QDO.address,
                QDO.tenantIsolation,
                QDO.dbInitialized,
                QDO.databaseSourceId,
                QDO.schemaName,
                QDO.tenantDomain,
                QDO.customDomain,
                QDO.industry,
                QDO.customer,
                QDO.remark,
                QDO.createTime,
                QDO.creator,
                QDO.modifyTime,
                QDO.updater
        );
    }

    private static QBean<ApiTenantVO> fieldsOfApiTenantVO() {
        // Narrower projection that leaves out the enabled, isolation, database, schema, remark and
        // audit columns.
        return Projections.bean(ApiTenantVO.class,
                QDO.id,
                QDO.tenantCode,
                QDO.tenantName,
                QDO.linkman,
                QDO.contactNumber,
                QDO.address,
                QDO.tenantDomain,
                QDO.customDomain,
                QDO.industry,
                QDO.customer
        );
    }
}
