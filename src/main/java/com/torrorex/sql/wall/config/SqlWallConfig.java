package com.torrorex.sql.wall.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * <p>
 * Description  : SQL防护墙配置类
 * </p>
 */
@Data
@JsonRootName("sql-wall")
@ConfigurationProperties(prefix = "sql-wall")
public class SqlWallConfig {

    /**
     * 定义SQL最大长度
     */
    @JsonProperty("max-sql-size")
    public int maxSqlSize = 4096;

    /**
     * SQL执行频率控制
     * key：每秒最大执行频率
     * value：SQL语句
     * <p>
     * 示例：
     * # 每秒小于30次
     * 30:
     * - sql语句1
     * - sql语句2
     */
    @JsonProperty("sql-rate-limiter")
    public volatile Map<Integer, Set<String>> sqlRateLimiter = new HashMap<>();


}
