package com.dortera.yst.system.service;

import com.dortera.yst.core.udc.UdcService;

/**
 * 系统域的UDC服务
 */
public interface ISysUdcService extends UdcService {
}
