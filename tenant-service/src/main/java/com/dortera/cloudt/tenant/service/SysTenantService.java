/*
 * Declares the tenant management contract behind both the admin services and the Dubbo provider.
 * It covers creation and update, the enabled and database-initialized flags, physical and logical
 * deletion, data source binding, user binding and unbinding, and several read views. Write
 * operations answer with the affected id in an ApiResult, while reads return SysTenantVO for
 * detailed views or SysTenantDTO, the type the Dubbo provider hands out.
 */
package com.dortera.cloudt.tenant.service;

import com.dortera.cloudt.tenant.model.vo.SysTenantVO;
import com.dortera.cloudt.tenant.model.vo.SysUserTenantVO;
import com.dortera.cloudt.tenant.model.vo.params.SysTenantCreateParam;
import com.dortera.cloudt.tenant.model.vo.params.SysTenantQueryParam;
import com.dortera.cloudt.tenant.model.vo.params.SysTenantUpdateParam;
import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.common.base.PagingVO;
import com.dortera.yst.system.dto.SysTenantDTO;

import java.util.List;

/**
 * allTenants and getDtoById back the Dubbo provider's two methods one to one.
 */
public interface SysTenantService {

    /**
     * 新增租户
     *
     * @param createParam 新增结构
     * @return id
     */
    ApiResult<Long> add(SysTenantCreateParam createParam);

    /**
     * 更新租户基本信息
     *
     * @param updateParam 更新数据结构
     * @return id
     */
    ApiResult<Long> update(SysTenantUpdateParam updateParam);

    /**
     * 更新租户启用状态
     */
    ApiResult<Long> updateEnabled(Long id, Boolean enabled);

    /**
     * 设置数据库初始化
     */
    ApiResult<Long> updateDbInitialized(Long tenantId, Boolean dbInitialized);

    /**
     * 物理删除指定id
     */
    ApiResult<Long> deleteById(Long id);

    /**
     * 批量物理删除指定id
     */
    ApiResult<List<Long>> deleteBatch(List<Long> ids);

    /**
     * 逻辑删除
     */
    ApiResult<Long> updateDeleteFlag(Long id);

    /**
     * 绑定租户数据源
     */
    ApiResult<Long> bindDatasource(Long tenantId, Long databaseSourceId);

    /**
     * 绑定租户与用户
     */
    ApiResult<Long> updateUserBindTenant(Long userId, Long tenantId);

    /**
     * 解绑租户与用户
     */
    ApiResult<Long> updateUserUnbindTenant(Long userId, Long tenantId);


    /**
     * 获取详情
     */
    ApiResult<SysTenantVO> getDetail(Long id);

    /**
     * 是否存在
     */
    ApiResult<Boolean> exists(Long id);

    /**
     * 分页查询
     */
    ApiResult<PagingVO<SysTenantVO>> search(SysTenantQueryParam queryParam);

    /**
     * 查询所有租户
     */
    ApiResult<List<SysTenantDTO>> allTenants();

    /**
     * 租户详情
     */
    ApiResult<SysTenantDTO> getDtoById(Long id);


    /**
     * 查询用户关联租户
     */
    ApiResult<List<SysUserTenantVO>> queryTenantOfUser(Long userId);
    /**
     * Same user lookup as queryTenantOfUser but yielding SysTenantDTO, the type also held in a
     * logged-in user's tenant list when switching tenants.
     */
    ApiResult<List<SysTenantDTO>> queryTenantDtoOfUser(Long userId);
}
