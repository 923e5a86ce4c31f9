/*
 * Accumulates execution statistics for one distinct SQL text: total and error counts, the longest
 * single run, a per-second run counter with its peak, and a per-minute sum of run times with its
 * peak. The interceptor feeds addCount or addErrorCount after each run. A scheduler calls
 * resetRate to roll the second and minute windows by comparing wall-clock slot numbers. Counters
 * are atomics, and the single-run and rate maxima are raised under their own locks. initMeter
 * exposes the getters as Micrometer meters and removeMeter unregisters them; addRequestPath
 * re-registers them whenever a new path is recorded, so the path tags follow the recorded paths.
 */
package com.torrorex.sql.wall;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.torrorex.sql.wall.utils.MetersManager;

import io.micrometer.core.instrument.FunctionCounter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Tag;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.springframework.util.Assert;

/**
 * SQL执行基本信息
 **/
public class SqlInfo {

    /**
     * SQL监控Base
     */
    private static final String Monitor_Base = "sql.wall.";

    /**
     * SQL执行总次数监控
     */
    private static final String Monitor_Count = Monitor_Base + "count";

    /**
     * SQL执行错误次数监控
     */
    private static final String Monitor_ErrorCount = Monitor_Base + "error_count";

    /**
     * SQL最大执行时间监控
     */
    private static final String Monitor_MaxTime = Monitor_Base + "max_time";

    /**
     * 当前单位时间内的速率
     */
    private static final String Monitor_Rate = Monitor_Base + "rate";

    /**
     * 最大执行速率
     */
    private static final String Monitor_MaxRate = Monitor_Base + "max_rate";

    /**
     * 上一次单位时间内的总执行时间
     */
    private static final String Monitor_LastSumTime = Monitor_Base + "last_sum_time";

    /**
     * 单位时间内总执行时间的最大值
     */
    private static final String Monitor_MaxSumTime = Monitor_Base + "max_sum_time";

    /**
     * 监控指标Tag
     */
    private static final String Monitor_Tag_MapperClassMethod = "mapper_class_method";

    /**
     * 监控指标Tag
     */
    private static final String Monitor_Tag_Paths = "path";


    /**
     * SQL语句
     */
    private final String sql;

    /**
     * SQL摘要
     */
    private final String sqlDigest;

    /**
     * Mapper类路径+方法
     */
    private final String mapperClassMethod;

    /**
     * 请求路径（API路径）
     */
    private final Set<String> requestPaths = new CopyOnWriteArraySet<>();

    /**
     * 执行总次数
     */
    private final AtomicLong count = new AtomicLong(0);

    /**
     * SQL执行错误次数
     */
    private final AtomicLong errorCount = new AtomicLong(0);

    /**
     * 最大执行时间
     */
    private long maxTime = -1;

    /**
     * maxTime锁
     */
    private final Object maxTimeLock = new Object();

    /**
     * 速率时间段（秒）
     */
    private long rateTimeSlot = -1;

    /**
     * 当前单位时间内的执行速率
     */
    private final AtomicInteger rate = new AtomicInteger(0);

    /**
     * 最大执行速率
     */
    private int maxRate = -1;

    /**
     * maxRate锁
     */
    private final Object maxRateLock = new Object();

    /**
     * 总执行时间段（分钟）
     */
    private long sumTimeSlot = -1;

    /**
     * 当前单位时间内的总执行时间
     */
    private final AtomicLong lastSumTime = new AtomicLong(0);

    /**
     * 单位时间内的总执行时间的最大值
     */
    private long maxSumTime = -1;

    /**
     * SQL执行总次数监控
     */
    private FunctionCounter monitorCount;

    /**
     * SQL执行错误次数监控
     */
    private FunctionCounter monitorErrorCount;

    /**
     * SQL最大执行时间监控
     */
    private Gauge monitorMaxTime;

    /**
     * 当前单位时间内的执行速率
     */
    private Gauge monitorRate;

    /**
     * 最大执行速率
     */
    private Gauge monitorMaxRate;

    /**
     * 上一次单位时间内的总执行时间
     */
    private Gauge monitorLastSumTime;

    /**
     * 单位时间内的总执行时间的最大值
     */
    private FunctionCounter monitorMaxSumTime;


    /**
     * Assert.hasText rejects a null, empty or blank sql with IllegalArgumentException, while
     * digest and mapper id are stored unchecked; no meters exist until initMeter runs, directly or
     * through addRequestPath.
     */
    public SqlInfo(String sql, String sqlDigest, String mapperClassMethod) {
        Assert.hasText(sql, "sql不能为空");
        this.sql = sql;
        this.sqlDigest = sqlDigest;
        this.mapperClassMethod = mapperClassMethod;
    }

    /**
     * Registers seven meters tagged with the mapper id plus one "path" tag per recorded request
     * path, or an empty "path" tag while none is recorded, so every meter has the same tag keys;
     * the tags are read once here, so any path change needs removeMeter then initMeter again.
     */
    public void initMeter() {
        // Built from the set as it is at this moment, so each later path addition must rebuild the
        // meters, which addRequestPath does.
        List<Tag> pathTags = requestPaths.isEmpty() ? Collections.singletonList(Tag.of(Monitor_Tag_Paths, ""))
                : requestPaths.stream().map(path -> Tag.of(Monitor_Tag_Paths, path)).collect(Collectors.toList());
        // The registry calls the getter on this instance whenever it reads the meter, so later
        // changes to the counts need no push from this class.
        monitorCount = FunctionCounter.builder(Monitor_Count, this, SqlInfo::getCount)
                .tag(Monitor_Tag_MapperClassMethod, mapperClassMethod)
                .tags(pathTags)
                .description("SQL执行总次数")
                .register(MetersManager.Meter_Registry);
        monitorErrorCount = FunctionCounter.builder(Monitor_ErrorCount, this, SqlInfo::getErrorCount)
                .tag(Monitor_Tag_MapperClassMethod, mapperClassMethod)
                .tags(pathTags)
                .description("SQL执行错误次数")
                .register(MetersManager.Meter_Registry);
        monitorMaxTime = Gauge.builder(Monitor_MaxTime, this, SqlInfo::getMaxTime)
                .tag(Monitor_Tag_MapperClassMethod, mapperClassMethod)
                .tags(pathTags)
                .description("最大执行时间")
                .register(MetersManager.Meter_Registry);
        monitorRate = Gauge.builder(Monitor_Rate, this, SqlInfo::getRate)
                .tag(Monitor_Tag_MapperClassMethod, mapperClassMethod)
                .tags(pathTags)
                .description("当前单位时间内的速率")
                .register(MetersManager.Meter_Registry);
        monitorMaxRate = Gauge.builder(Monitor_MaxRate, this, SqlInfo::getMaxRate)
                .tag(Monitor_Tag_MapperClassMethod, mapperClassMethod)
                .tags(pathTags)
                .description("最大执行速率")
                .register(MetersManager.Meter_Registry);
        monitorLastSumTime = Gauge.builder(Monitor_LastSumTime, this, SqlInfo::getLastSumTime)
                .tag(Monitor_Tag_MapperClassMethod, mapperClassMethod)
                .tags(pathTags)
                .description("上一次单位时间内的总执行时间")
                .register(MetersManager.Meter_Registry);
        monitorMaxSumTime = FunctionCounter.builder(Monitor_MaxSumTime, this, SqlInfo::getMaxSumTime)
                .tag(Monitor_Tag_MapperClassMethod, mapperClassMethod)
                .tags(pathTags)
                .description("单位时间内总执行时间的最大值")
                .register(MetersManager.Meter_Registry);
    }

    /**
     * Each meter is removed only if still held and its field is then cleared, so calling this
     * twice, or before initMeter, does nothing for absent meters.
     */
    public void removeMeter() {
        if (monitorCount != null) {
            MetersManager.remove(monitorCount);
            monitorCount = null;
        }
        if (monitorErrorCount != null) {
            MetersManager.remove(monitorErrorCount);
            monitorErrorCount = null;
        }
        if (monitorMaxTime != null) {
            MetersManager.remove(monitorMaxTime);
            monitorMaxTime = null;
        }
        if (monitorRate != null) {
            MetersManager.remove(monitorRate);
            monitorRate = null;
        }
        if (monitorMaxRate != null) {
            MetersManager.remove(monitorMaxRate);
            monitorMaxRate = null;
        }
        if (monitorLastSumTime != null) {
            MetersManager.remove(monitorLastSumTime);
            monitorLastSumTime = null;
        }
        if (monitorMaxSumTime != null) {
            MetersManager.remove(monitorMaxSumTime);
            monitorMaxSumTime = null;
        }
    }

    public void addRequestPath(String requestPath) {
        // 最多记录16个请求路径，新增路径时重新注册监控
        if (requestPaths.size() < 16 && requestPath != null && requestPaths.add(requestPath)) {
            // Only the thread whose add returned true gets here, and the lock on the set keeps two
            // threads adding different paths from interleaving unregistration and registration; a
            // null path is never added, so it never triggers registration.
            synchronized (requestPaths) {
                removeMeter();
                initMeter();
            }
        }
    }

    /**
     * A failed run counts toward both errorCount and count but touches no time, rate or sum field
     * and records no path; for example 3 successes and 1 failure give count 4 and errorCount 1.
     */
    public void addErrorCount() {
        errorCount.incrementAndGet();
        count.incrementAndGet();
    }

    public void addCount(long time, String requestPath) {
        // 统计时间段尚未初始化时不记录
        if (rateTimeSlot < 0 && sumTimeSlot < 0) {
            // Both slots stay at -1 until resetRate first runs, so early successful runs are
            // dropped entirely, count included.
            return;
        }
        // 最大执行时间
        synchronized (maxTimeLock) {
            // Holds the single longest successful run in milliseconds; it is -1 until the first
            // recorded run.
            if (maxTime < time) {
                maxTime = time;
            }
        }
        // 当前单位时间内的总执行时间
        long sumTime = lastSumTime.addAndGet(time);
        if (maxSumTime < sumTime) {
            maxSumTime = sumTime;
        }
        // 当前单位时间内的执行速率
        int currentRate = rate.incrementAndGet();
        // 最大执行速率
        synchronized (maxRateLock) {
            if (maxRate < currentRate) {
                maxRate = currentRate;
            }
        }
        // 请求来源路径
        addRequestPath(requestPath);
        // 执行总次数
        count.incrementAndGet();
    }

    /**
     * 重置统计时间和速率
     */
    public synchronized void resetRate() {
        long currentTimeMillis = System.currentTimeMillis();
        // Slots are epoch seconds and epoch minutes; 125,500 ms gives rateTimeSlot 125 and
        // sumTimeSlot 2, so rate resets each second and lastSumTime each minute, and the first
        // call moves both slots off -1, which lets addCount start recording.
        long rateTimeSlot = currentTimeMillis / 1000;
        long sumTimeSlot = rateTimeSlot / 60;
        if (rateTimeSlot != this.rateTimeSlot) {
            // 更新当前最新的速率统计时间段
            this.rateTimeSlot = rateTimeSlot;
            // 重置rate
            this.rate.set(0);
        }
        if (sumTimeSlot != this.sumTimeSlot) {
            // 更新当前最新的总执行时间统计时间段
            this.sumTimeSlot = sumTimeSlot;
            // 重置上一次总执行时间
            long sumTime = this.lastSumTime.getAndSet(0);
            // The finished minute's total is checked against the peak once more before being
            // discarded; idle minutes with total 0 are skipped.
            if (sumTime > 0 && maxSumTime < sumTime) {
                maxSumTime = sumTime;
            }
        }
    }

    @JsonIgnore
    public long getHealthScore() {
        // Negating the peak means an ascending sort lists the heaviest statements first:
        // maxSumTime 900 scores -900 and sorts before 100, which scores -100, while a statement
        // never timed keeps -1 and scores 1.
        return maxSumTime * -1;
    }

    public String getSql() {
        return sql;
    }

    public String getSqlDigest() {
        return sqlDigest;
    }

    public String getMapperClassMethod() {
        return mapperClassMethod;
    }

    public long getCount() {
        return count.get();
    }

    public long getErrorCount() {
        return errorCount.get();
    }


    /**
     * -1 until the first resetRate call, then the current epoch second.
     */
    public long getRateTimeSlot() {
        return rateTimeSlot;
    }

    @JsonIgnore
    public long getSumTimeSlot() {
        return sumTimeSlot;
    }

    /**
     * Value for the current second only; between resets it only grows.
     */
    public int getRate() {
        return rate.get();
    }

    /**
     * Returns the live concurrent set itself, so a caller that changes it bypasses addRequestPath
     * and the meters are not rebuilt.
     */
    public Set<String> getRequestPaths() {
        return requestPaths;
    }

    public long getMaxTime() {
        return maxTime;
    }

    /**
     * Highest per-second count seen; -1 until the first successful run.
     */
    public int getMaxRate() {
        return maxRate;
    }

    public long getLastSumTime() {
        return lastSumTime.get();
    }

    /**
     * Largest per-minute total seen; -1 until a successful run is recorded, and getHealthScore
     * derives from it.
     */
    public long getMaxSumTime() {
        return maxSumTime;
    }

    @Override
    public String toString() {
        // Leaves out the SQL text and digest, giving the mapper id as the identity.
        return "SqlInfo(mapperClassMethod=" + getMapperClassMethod()
                + ", requestPaths=" + getRequestPaths()
                + ", count=" + getCount()
                + ", errorCount=" + getErrorCount()
                + ", maxTime=" + getMaxTime()
                + ", rateTimeSlot=" + getRateTimeSlot()
                + ", rate=" + getRate()
                + ", maxRate=" + getMaxRate()
                + ", sumTimeSlot=" + getSumTimeSlot()
                + ", lastSumTime=" + getLastSumTime()
                + ", maxSumTime=" + getMaxSumTime() + ")";
    }
}
