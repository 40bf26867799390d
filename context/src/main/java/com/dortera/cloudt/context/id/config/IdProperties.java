/*
 * Holds the ID settings that Spring Boot binds under the dortera.cloudt.id prefix. They cover
 * which generation scheme and worker assigner to use, how long a claimed worker slot stays alive,
 * how often it is renewed, and nested snowflake and uid-generator sections. The nested sections
 * are final and created eagerly, so binding fills them in place, and an absent section still
 * yields its defaults. The database assigner reads alive in whole minutes when it purges stale
 * rows.
 */
package com.dortera.cloudt.context.id.config;

import com.dortera.cloudt.context.id.common.WorkerAssignerType;
import com.dortera.cloudt.context.id.provider.snowflake.config.SnowflakeProperties;
import com.dortera.cloudt.context.id.provider.uidgenerator.config.UidProperties;

import java.io.Serializable;
import java.time.Duration;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

@ConfigurationProperties(prefix = IdProperties.CONFIG_PREFIX)
@Data
@EqualsAndHashCode
@ToString
public class IdProperties implements Serializable {

    private static final long serialVersionUID = -7557278001465397598L;

    public static final String CONFIG_PREFIX = "dortera.cloudt.id";

    /**
     * 是否使用默认数据源
     */
    private Boolean useDefaultDatasource = false;

    /**
     * ID生成方案，默认雪花算法
     */
    private GenType genType = GenType.SNOWFLAKE;

    /**
     * Worker分配器类型，默认手工注入
     */
    private WorkerAssignerType assignerType = WorkerAssignerType.MANUAL;

    /**
     * 存活时长
     */
    private Duration alive = Duration.ofMinutes(20);

    /**
     * 心跳检测时间间隔
     */
    private Duration heartBeat = Duration.ofMinutes(5);

    /**
     * 雪花算法配置
     */
    @NestedConfigurationProperty
    private final SnowflakeProperties snowflake = new SnowflakeProperties();

    /**
     * 百度uid-generator配置
     */
    @NestedConfigurationProperty
    private final UidProperties uid = new UidProperties();

}
