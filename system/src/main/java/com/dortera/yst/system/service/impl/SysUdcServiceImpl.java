/*
 * Reads one UDC's value codes and names from the sys_udc table into a map that keeps the table's
 * sort order.
 */
package com.dortera.yst.system.service.impl;

import com.dortera.yst.system.service.ISysUdcService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * UDC服务实现：码表sys_udc
 */
@Service
public class SysUdcServiceImpl implements ISysUdcService {

    private final JdbcTemplate jdbcTemplate;

    public SysUdcServiceImpl(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public Map<String, String> getCodeMap(String domainCode, String udcCode) {
        Map<String, String> codeMap = new LinkedHashMap<>();
        // The LinkedHashMap keeps val_sort_no order. A repeated value code keeps its first
        // position but takes the later name, and no matching rows give an empty map.
        jdbcTemplate.query("select udc_val_code, udc_val_name from sys_udc where domain_code = ? and udc_code = ? order by val_sort_no",
                rs -> {
                    codeMap.put(rs.getString(1), rs.getString(2));
                }, domainCode, udcCode);
        return codeMap;
    }
}
