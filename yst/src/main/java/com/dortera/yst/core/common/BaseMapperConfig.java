package com.dortera.yst.core.common;

import org.mapstruct.MapperConfig;
import org.mapstruct.ReportingPolicy;

/**
 * mapstruct转换的公共配置
 */
@MapperConfig(unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface BaseMapperConfig {
}
