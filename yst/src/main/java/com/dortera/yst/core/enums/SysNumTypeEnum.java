/*
 * Fetch types used by number-rule detail entries, each tied to a short code string.
 */
package com.dortera.yst.core.enums;

/**
 * 发号器规则明细的取号类型
 */
public enum SysNumTypeEnum {
    /** 自增序号，取号模式为下一编号（sys_next_number）的编码 */
    AUTO_INCREMENT("NN");

    private final String type;

    SysNumTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
