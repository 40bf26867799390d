package com.dortera.yst.core.udc;

import java.util.Map;

/**
 * UDC（自定义码表）服务
 */
public interface UdcService {

    /**
     * 获取码表的值编码与值名称
     *
     * @param domainCode 领域编码
     * @param udcCode    UDC编码
     * @return 值编码 -> 值名称
     */
    Map<String, String> getCodeMap(String domainCode, String udcCode);
}
