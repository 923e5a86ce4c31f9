/*
 * Static helpers for minute time slots and SQL digest strings.
 */
package com.torrorex.sql.wall.utils;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Description  : 工具类
 * </p>
 */
public class Utils {

    private static final Logger log = LoggerFactory.getLogger(Utils.class);

    /**
     * 获取当前时间戳分钟数
     */
    public static long getCurrentTimeSlot() {
        // Counts whole minutes since the epoch, e.g. 125000 ms gives slot 2.
        return System.currentTimeMillis() / 1000 / 60;
    }

    /**
     * 获取SQL的签名
     *
     * @param sql SQL语句
     * @return SQL签名
     */
    public static String getSqlDigest(String sql) {
        try {
            // Hex-encodes the DigestUtils.sha1 result over the UTF-8 bytes.
            return EncodeDecodeUtils.encodeHex(DigestUtils.sha1(sql.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            log.error("生成SQL签名失败", e);
        }
        // If hashing throws, the digest falls back to the SQL's length as a decimal string.
        return String.valueOf(sql.length());
    }

}
