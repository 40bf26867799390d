/*
 * Declares the test-demo conversions: a save request to a record, and a record or a list of
 * records to views. INSTANCE resolves to TestDemoConvertImpl through Mappers.getMapper.
 */
package com.dortera.cloudt.tenant.convert;

import com.dortera.cloudt.tenant.model.entity.TestDemoDO;
import com.dortera.cloudt.tenant.model.vo.TestDemoVO;
import com.dortera.cloudt.tenant.model.vo.params.TestDemoSaveVO;
import com.dortera.yst.core.common.BaseMapperConfig;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper(config = BaseMapperConfig.class)
public interface TestDemoConvert {

    TestDemoConvert INSTANCE = Mappers.getMapper(TestDemoConvert.class);

    TestDemoDO saveVo2Do(TestDemoSaveVO saveVO);

    TestDemoVO do2Vo(TestDemoDO demoDO);

    List<TestDemoVO> do2Vo(List<TestDemoDO> demoDOs);

}
