/*
 * Wraps each MyBatis Executor and times every update and both query overloads, keying statistics
 * by the final SQL text. Before a run, rateLimiterCheck throws SqlExecRateLimiterException once
 * the statement's per-second count reaches a configured limit. After the run, setSqlInfo creates
 * or updates the shared SqlInfo in SQL_INFO_MAP and trims the map as it nears the configured size.
 * A daemon thread started by the constructor calls resetRate on every entry every 50 ms and
 * shrinks the map when it exceeds the limit. The PROCEED thread-local tells intercept whether the
 * real call had begun, so a failure in its own bookkeeping is logged and the call runs
 * unmonitored, while a failure of the SQL itself is rethrown.
 */
package com.torrorex.sql.wall;

import com.torrorex.sql.wall.config.SqlWallConfig;
import com.torrorex.sql.wall.exception.SqlExecRateLimiterException;
import com.torrorex.sql.wall.utils.Utils;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * SQL防火墙拦截器
 **/
@Intercepts(value = {
        @Signature(type = Executor.class, method = SqlWallInterceptor.UPDATE_METHOD, args = {MappedStatement.class, Object.class}),
        @Signature(type = Executor.class, method = SqlWallInterceptor.QUERY_METHOD, args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class, CacheKey.class, BoundSql.class}),
        @Signature(type = Executor.class, method = SqlWallInterceptor.QUERY_METHOD, args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class}),
})
public class SqlWallInterceptor implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger(SqlWallInterceptor.class);

    /**
     * 修改操作（insert、update、delete）
     */
    public static final String UPDATE_METHOD = "update";

    /**
     * 查询操作
     */
    public static final String QUERY_METHOD = "query";

    /**
     * 当前线程是否已开始执行SQL
     */
    private static final ThreadLocal<Boolean> PROCEED = new ThreadLocal<>();

    /**
     * SQL执行信息
     */
    public static final ConcurrentHashMap<String, SqlInfo> SQL_INFO_MAP = new ConcurrentHashMap<>();

    /**
     * 是否已初始化
     */
    private boolean initialized = false;

    /**
     * sql防火墙配置
     */
    private final SqlWallConfig sqlWallConfig;

    // The initialized flag is per instance, so every interceptor built starts its own scheduler
    // thread, while all of them share the static SQL_INFO_MAP.
    public SqlWallInterceptor(SqlWallConfig sqlWallConfig) {
        Assert.notNull(sqlWallConfig, "sqlWallConfig不能为空");
        this.sqlWallConfig = sqlWallConfig;
        init();
    }

    /**
     * 拦截器
     */
    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        try {
            return doIntercept(invocation);
        } catch (SqlExecRateLimiterException e) {
            // Rate-limit rejections reach the caller unchanged and the statement is never run.
            throw e;
        } catch (Throwable e) {
            // True means the failure came from or after invocation.proceed, so rethrowing avoids
            // running the statement a second time; otherwise the plugin failed while preparing and
            // the statement still runs, unmonitored.
            Boolean proceed = PROCEED.get();
            if (proceed != null && proceed) {
                throw e;
            }
            log.warn("SqlWallInterceptor 处理异常", e);
            return invocation.proceed();
        } finally {
            // Cleared on every exit so the next statement on a reused thread starts without a
            // stale flag.
            PROCEED.remove();
        }
    }

    @Override
    public Object plugin(Object target) {
        // Only Executor instances are proxied, and Plugin.wrap intercepts just the methods matched
        // by the @Signature entries; every other target passes through untouched.
        if (target instanceof Executor) {
            return Plugin.wrap(target, this);
        }
        return target;
    }

    // No plugin properties are read; all settings come from the SqlWallConfig given to the
    // constructor.
    @Override
    public void setProperties(Properties properties) {
    }


    // Live view of the shared map's values; entries may appear or vanish while a caller iterates.
    public Collection<SqlInfo> getAllSqlInfos() {
        return SQL_INFO_MAP.values();
    }

    private Object doIntercept(Invocation invocation) throws Throwable {
        // 获得上下文参数
        Object[] args = invocation.getArgs();
        // 匹配拦截器签名
        if (args != null && args.length >= 2 && args[0] instanceof MappedStatement) {
            MappedStatement mappedStatement = (MappedStatement) args[0];
            Object parameterObject = args[1];
            String mapperClassMethod = mappedStatement.getId();
            // 获得Sql语句
            BoundSql boundSql = null;
            // The six-argument query already carries its BoundSql; the other signatures build one
            // from the SqlSource and parameter, which resolves dynamic SQL to the text that will
            // actually run.
            if (args.length == 6 && args[5] instanceof BoundSql) {
                boundSql = (BoundSql) args[5];
            } else {
                SqlSource sqlSource = mappedStatement.getSqlSource();
                if (sqlSource != null) {
                    boundSql = sqlSource.getBoundSql(parameterObject);
                }
            }
            // Without SQL text nothing can be tracked, so the call runs unmonitored; PROCEED is
            // set first so its failure is rethrown, not retried.
            if (boundSql == null) {
                PROCEED.set(true);
                return invocation.proceed();
            }
            // This text, with its placeholders, is the map key, so runs differing only in bound
            // values share one entry.
            String sql = boundSql.getSql();
            // sql执行速率限制校验
            rateLimiterCheck(sql);
            boolean success = true;
            long startTime = System.currentTimeMillis();
            try {
                // Set right before the real call so intercept can tell any later exception apart
                // from a plugin failure.
                PROCEED.set(true);
                return invocation.proceed();
            } catch (Exception e) {
                // A failed statement is recorded as an error and its exception rethrown unchanged.
                success = false;
                throw e;
            } finally {
                // Statistic failures are logged and swallowed so they never replace the
                // statement's result or its exception.
                try {
                    long time = System.currentTimeMillis() - startTime;
                    String requestPath = getRequestPath();
                    String sqlDigest = Utils.getSqlDigest(sql);
                    log.debug("### 执行SQL耗时: {}ms | 状态={} | requestPath={} | Mapper={} | sqlDigest={} | sql={}",
                            time, success ? "成功" : "失败", requestPath, mapperClassMethod, sqlDigest, sql);
                    // 将执行SQL信息记录到Map中
                    setSqlInfo(mapperClassMethod, sql, sqlDigest, time, success, requestPath);
                } catch (Exception e) {
                    log.warn("SqlWallInterceptor 处理异常", e);
                }
            }
        }
        // Arguments that do not match a known signature fall through and run unmonitored.
        PROCEED.set(true);
        return invocation.proceed();
    }

    private synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        // A daemon thread, so the scheduler does not keep the JVM alive at shutdown.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Sql-Wall-Thread");
            thread.setDaemon(true);
            return thread;
        });
        // Runs every 50 ms after a 50 ms delay, so a new second or minute is noticed within about
        // 50 ms.
        scheduler.scheduleAtFixedRate(() -> {
            SQL_INFO_MAP.forEach((sql, sqlInfo) -> {
                // Each entry has its own try so one failure neither skips the rest nor escapes the
                // task, which would stop the schedule.
                try {
                    sqlInfo.resetRate();
                } catch (Exception e) {
                    log.warn("Calculate SQL Execution Rate Exception", e);
                }
            });
            // 容量大小调整
            if (SQL_INFO_MAP.size() > sqlWallConfig.getMaxSqlSize()) {
                log.info("开始调整SQL_INFO_MAP容量，当前容量:{} | 目标容量:{}", SQL_INFO_MAP.size(), sqlWallConfig.getMaxSqlSize());
                // Ascending health score puts the heaviest statements first, and the tail from
                // index maxSqlSize on is dropped; with a limit of 100 and 103 entries, the 3
                // lightest are removed along with their meters.
                List<SqlInfo> sqlInfos = SQL_INFO_MAP.values().stream().sorted(Comparator.comparingLong(SqlInfo::getHealthScore)).collect(Collectors.toList());
                sqlInfos = sqlInfos.subList(sqlWallConfig.getMaxSqlSize(), sqlInfos.size());
                sqlInfos.forEach(sqlInfo -> {
                    // 移除SQL执行统计信息
                    SQL_INFO_MAP.remove(sqlInfo.getSql());
                    sqlInfo.removeMeter();
                });
                log.info("SQL_INFO_MAP容量调整完成，当前容量:{} | 目标容量:{}", SQL_INFO_MAP.size(), sqlWallConfig.getMaxSqlSize());
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
    }

    // Spring binds the servlet request to the handling thread, so scheduled jobs and other threads
    // get null; getRequestURI excludes the query string.
    private String getRequestPath() {
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if (!(requestAttributes instanceof ServletRequestAttributes)) {
            // 无法获取servlet上下文
            return null;
        }
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) requestAttributes;
        HttpServletRequest request = servletRequestAttributes.getRequest();
        return request.getRequestURI();
    }

    // Only statements already tracked can be limited, so a statement's first run always passes;
    // the config maps each rate limit to keys of the form mapperId|digest.
    private void rateLimiterCheck(String sql) {
        SqlInfo sqlInfo = SQL_INFO_MAP.get(sql);
        if (sqlInfo == null) {
            return;
        }
        String rateLimiterKey = sqlInfo.getMapperClassMethod() + "|" + sqlInfo.getSqlDigest();
        sqlWallConfig.getSqlRateLimiter().forEach((maxRate, sqlList) -> {
            // The count is read before this run is added: with a limit of 50 the 51st call in one
            // second sees rate 50 and is rejected, the exception leaving forEach and the method.
            if (maxRate <= sqlInfo.getRate() && sqlList.contains(rateLimiterKey)) {
                log.error("sql执行速度超过了最大的速率限制，sqlInfo -> {}", sqlInfo);
                throw new SqlExecRateLimiterException(String.format("sql执行速度超过了最大的速率限制，当前执行速率:%s|限制速率:%s|mapperClassMethod=[%s]", sqlInfo.getRate(), maxRate, sqlInfo.getMapperClassMethod()));
            }
        });
    }

    private void setSqlInfo(String mapperClassMethod, String sql, String sqlDigest, long time, boolean success, String requestPath) {
        // At or above the limit no new statement is tracked; existing ones are still updated.
        if (SQL_INFO_MAP.size() >= sqlWallConfig.getMaxSqlSize() && !SQL_INFO_MAP.containsKey(sql)) {
            log.warn("SQL_INFO_MAP空间已满，无法收集更多的SQL信息，当前容量:{} | 目标容量:{}", SQL_INFO_MAP.size(), sqlWallConfig.getMaxSqlSize());
            return;
        }
        // With a request path, addRequestPath registers the meters; a null path adds nothing, so
        // initMeter is called directly to still register them.
        SqlInfo sqlInfo = SQL_INFO_MAP.computeIfAbsent(sql, key -> {
            SqlInfo newSqlInfo = new SqlInfo(sql, sqlDigest, mapperClassMethod);
            newSqlInfo.addRequestPath(requestPath);
            // 请求之外（如定时任务）执行的SQL没有请求路径，也注册监控
            if (requestPath == null) {
                newSqlInfo.initMeter();
            }
            return newSqlInfo;
        });
        if (success) {
            sqlInfo.addCount(time, requestPath);
        } else {
            sqlInfo.addErrorCount();
        }
        if (log.isDebugEnabled()) {
            log.debug("sqlInfo -> {}", sqlInfo);
        }
        // 预留出8个位置
        final int removeSize = 8;
        // With maxSqlSize 100, trimming starts once the map holds 92 entries; fromIndex 84 then
        // drops the 8 lightest, leaving 84.
        int fromIndex = SQL_INFO_MAP.size() - removeSize;
        if (fromIndex < 0 || SQL_INFO_MAP.size() < sqlWallConfig.getMaxSqlSize() - removeSize) {
            // 未达到调整阈值
            return;
        }
        List<SqlInfo> sqlInfos = SQL_INFO_MAP.values().stream().sorted(Comparator.comparingLong(SqlInfo::getHealthScore)).collect(Collectors.toList());
        int toIndex = sqlInfos.size();
        // The map can shrink between the size read and the sorted snapshot, which would put
        // fromIndex beyond the list.
        if (fromIndex > toIndex) {
            // 防止下标越界
            return;
        }
        // 删除排在末尾（健康评分最高）的SQL
        sqlInfos = sqlInfos.subList(fromIndex, toIndex);
        sqlInfos.forEach(removedSqlInfo -> {
            // 移除SQL执行统计信息
            SQL_INFO_MAP.remove(removedSqlInfo.getSql());
            // Meters are unregistered too, so dropped statements stop being reported.
            removedSqlInfo.removeMeter();
        });
        log.info("SQL_INFO_MAP容量调整完成，当前容量:{} | 目标容量:{}", SQL_INFO_MAP.size(), sqlWallConfig.getMaxSqlSize());
    }

    public SqlWallConfig getSqlWallConfig() {
        return sqlWallConfig;
    }
}
