package com.dortera.cloudt.context.id.provider.uidgenerator.config;

import java.io.Serializable;

import lombok.Data;

/**
 * 百度uid-generator配置：1位符号 + timeBits + workerBits + seqBits = 64位
 */
@Data
public class UidProperties implements Serializable {

    /**
     * timeBits + workerBits + seqBits must total 63, which UidConfig checks. Widening one field
     * means narrowing another.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 时间差（秒）的位数，30位约34年
     */
    private int timeBits = 30;

    /**
     * workerId的位数
     */
    private int workerBits = 20;

    /**
     * 每秒序号的位数
     */
    private int seqBits = 13;

    /**
     * RingBuffer扩容参数：大小为 (maxSequence + 1) << boostPower
     */
    private int boostPower = 3;

    /**
     * 可用UID低于RingBuffer大小的百分比时填充
     */
    private int paddingFactor = 50;

    /**
     * 时间起点，格式yyyy-MM-dd
     */
    private String epochStr = "2024-01-01";

    /**
     * Redis分配时的key前缀，默认cloudt_uid
     */
    private String cachePrefix;
}
