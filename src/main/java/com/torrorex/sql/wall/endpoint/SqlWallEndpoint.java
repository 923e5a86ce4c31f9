/*
 * Serves two read-only HTTP views of the SQL wall, both taken from the interceptor. One is a
 * ranked list of collected SQL statistics, the other is the config in effect.
 */
package com.torrorex.sql.wall.endpoint;

import com.torrorex.sql.wall.SqlInfo;
import com.torrorex.sql.wall.SqlWallInterceptor;
import com.torrorex.sql.wall.config.SqlWallConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * Description  : SQL防护墙端点
 * </p>
 */
@RestController
public class SqlWallEndpoint {

    private final SqlWallInterceptor sqlWallInterceptor;

    public SqlWallEndpoint(SqlWallInterceptor sqlWallInterceptor) {
        this.sqlWallInterceptor = sqlWallInterceptor;
    }

    /**
     * SQL的执行情况相关记录
     *
     * @param req SqlWallReq
     * @return SQL语句的执行相关信息
     */
    @GetMapping("/actuator/sql_wall")
    public List<SqlInfo> info(SqlWallReq req) {
        // With no request object, the defaults of a new SqlWallReq decide the order and the top
        // count.
        if (req == null) {
            req = new SqlWallReq();
        }

        final Collection<SqlInfo> allSqlInfos = sqlWallInterceptor.getAllSqlInfos();
        Stream<SqlInfo> stream;
        // Each case sorts ascending by one SqlInfo metric; "lastSumTime" and any unknown value
        // fall through to the default.
        switch (req.getOrder()) {

            case "count":
                stream = allSqlInfos.stream().sorted(Comparator.comparingLong(SqlInfo::getCount));
                break;
            case "errorCount":
                stream = allSqlInfos.stream().sorted(Comparator.comparingLong(SqlInfo::getErrorCount));
                break;
            case "rate":
                stream = allSqlInfos.stream().sorted(Comparator.comparingInt(SqlInfo::getRate));
                break;
            case "maxTime":
                stream = allSqlInfos.stream().sorted(Comparator.comparingLong(SqlInfo::getMaxTime));
                break;
            case "maxRate":
                stream = allSqlInfos.stream().sorted(Comparator.comparingInt(SqlInfo::getMaxRate));
                break;
            case "maxSumTime":
                stream = allSqlInfos.stream().sorted(Comparator.comparingLong(SqlInfo::getMaxSumTime));
                break;
            case "lastSumTime":
            default:
                stream = allSqlInfos.stream().sorted(Comparator.comparingLong(SqlInfo::getLastSumTime));
                break;
        }

        final List<SqlInfo> result = stream.collect(Collectors.toList());
        // Reversing the ascending result puts the largest values first.
        Collections.reverse(result);
        // Caps the output at top, e.g. top 10 with 3 entries returns all 3.
        return result.subList(0, Math.min(req.getTop(), result.size()));
    }

    @GetMapping("/actuator/sql_wall/config")
    public SqlWallConfig config() {
        // Returns the live config object, so it also shows rate limits pushed from Nacos.
        return sqlWallInterceptor.getSqlWallConfig();
    }

}
