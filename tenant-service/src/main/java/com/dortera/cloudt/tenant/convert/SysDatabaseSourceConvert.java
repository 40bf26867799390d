/*
 * Declares how a stored database-source record maps to its view object, and how update parameters
 * are copied in place onto a record that already exists.
 */
package com.dortera.cloudt.tenant.convert;

import com.dortera.cloudt.tenant.model.entity.SysDatabaseSourceDO;
import com.dortera.cloudt.tenant.model.vo.params.SysDatabaseSourceUpdateParam;
import com.dortera.yst.core.common.BaseMapperConfig;
import com.dortera.yst.system.develop.vo.SysDatabaseSourceVO;

import org.mapstruct.Mapper;
import org.mapstruct.MappingTarget;
import org.mapstruct.factory.Mappers;

@Mapper(config = BaseMapperConfig.class)
public interface SysDatabaseSourceConvert {

    /**
     * Mappers.getMapper loads the class named with an Impl suffix in this package, so
     * SysDatabaseSourceConvertImpl backs this constant.
     */
    SysDatabaseSourceConvert INSTANCE = Mappers.getMapper(SysDatabaseSourceConvert.class);

    SysDatabaseSourceVO doToVO(SysDatabaseSourceDO sysDatabaseSourceDO);

    void convertUpdateParm(SysDatabaseSourceUpdateParam updateParam, @MappingTarget SysDatabaseSourceDO sysDatabaseSourceDO);
}
