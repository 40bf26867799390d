package com.dortera.cloudt.authorization.api.provider.security.jackson.mixin.userdetails;

import com.dortera.yst.system.vo.SysBizDataConstraintVO;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * {@link SysBizDataConstraintVO} 的 mixin 类。用于
 * {@link com.fasterxml.jackson.databind.ObjectMapper} 反序列化
 * {@link SysBizDataConstraintVO} 对象。
 *
 * <p><b>注意：必须</b>要注册该 mixin 类到 {@link com.fasterxml.jackson.databind.ObjectMapper} 中</p>
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, defaultImpl = SysBizDataConstraintVO.class)
public interface MixinSysBizDataConstraintVO {

}
