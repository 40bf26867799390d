/*
 * Declares the tenant mappings: a new record from create parameters, update parameters applied
 * onto an existing record, and a record turned into either the view object for clients or the DTO
 * type from the system package.
 */
package com.dortera.cloudt.tenant.convert;

import com.dortera.cloudt.tenant.model.entity.SysTenantDO;
import com.dortera.cloudt.tenant.model.vo.SysTenantVO;
import com.dortera.cloudt.tenant.model.vo.params.SysTenantCreateParam;
import com.dortera.cloudt.tenant.model.vo.params.SysTenantUpdateParam;
import com.dortera.yst.core.common.BaseMapperConfig;
import com.dortera.yst.system.dto.SysTenantDTO;

import org.mapstruct.Mapper;
import org.mapstruct.MappingTarget;
import org.mapstruct.factory.Mappers;

@Mapper(config = BaseMapperConfig.class)
public interface SysTenantConvert {

    /**
     * Resolved through Mappers.getMapper to SysTenantConvertImpl.
     */
    SysTenantConvert INSTANCE = Mappers.getMapper(SysTenantConvert.class);

    SysTenantDO saveParam2Do(SysTenantCreateParam createParam);

    void convertUpdateParam(SysTenantUpdateParam updateParam, @MappingTarget SysTenantDO tenantDO);

    SysTenantVO doToVO(SysTenantDO sysTenantDO);

    SysTenantDTO do2Dto(SysTenantDO sysTenantDO);

}
