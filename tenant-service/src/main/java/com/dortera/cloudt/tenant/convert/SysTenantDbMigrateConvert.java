/*
 * Declares how a list of tenant database migration records becomes a list of view objects.
 * INSTANCE resolves to SysTenantDbMigrateConvertImpl.
 */
package com.dortera.cloudt.tenant.convert;

import com.dortera.cloudt.tenant.model.entity.SysTenantDbMigrateDO;
import com.dortera.cloudt.tenant.model.vo.SysTenantDbMigrateVO;
import com.dortera.yst.core.common.BaseMapperConfig;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper(config = BaseMapperConfig.class)
public interface SysTenantDbMigrateConvert {

    SysTenantDbMigrateConvert INSTANCE = Mappers.getMapper(SysTenantDbMigrateConvert.class);

    List<SysTenantDbMigrateVO> dos2Vos(List<SysTenantDbMigrateDO> dos);
}
