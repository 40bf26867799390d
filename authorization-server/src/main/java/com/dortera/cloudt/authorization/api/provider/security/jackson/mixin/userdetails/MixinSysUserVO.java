package com.dortera.cloudt.authorization.api.provider.security.jackson.mixin.userdetails;

import com.dortera.yst.system.vo.SysUserVO;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * {@link SysUserVO} 的 mixin 类。用于 {@link com.fasterxml.jackson.databind.ObjectMapper} 反序列化
 * {@link SysUserVO} 对象。
 *
 * <p><b>注意：必须</b>要注册该 mixin 类到 {@link com.fasterxml.jackson.databind.ObjectMapper} 中</p>
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, defaultImpl = SysUserVO.class)
public interface MixinSysUserVO {

}
