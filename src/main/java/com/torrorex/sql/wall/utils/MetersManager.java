package com.torrorex.sql.wall.utils;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.composite.CompositeMeterRegistry;

import org.springframework.util.Assert;

/**
 * <p>
 * Description  : 监控管理
 * </p>
 */
public class MetersManager {

    /**
     * Defaults to Metrics.globalRegistry and can be replaced at runtime by initMeterRegistry.
     */
    public static CompositeMeterRegistry Meter_Registry = Metrics.globalRegistry;

    /**
     * 初始化 MeterRegistry
     *
     * @param meterRegistry 要设置的 MeterRegistry
     */
    public static void initMeterRegistry(CompositeMeterRegistry meterRegistry) {
        Assert.notNull(meterRegistry, "meterRegistry 不能为 null");
        // After a swap, the remove methods act only on the new registry. Meters held by the
        // previous registry are left in it.
        MetersManager.Meter_Registry = meterRegistry;
    }

    /**
     * Removes the meter with the provided identifier, returning the removed
     * meter.
     *
     * @param id The identifier of the meter to remove.
     * @return The removed meter.
     */
    public static Meter remove(Meter.Id id) {
        return Meter_Registry.remove(id);
    }

    /**
     * Removes the specified meter. If the meter is not found, the method has no
     * effect.
     *
     * @param meter The meter to remove.
     * @return The meter that was removed.
     */
    public static Meter remove(Meter meter) {
        return Meter_Registry.remove(meter);
    }

}
