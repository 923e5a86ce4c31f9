package com.torrorex.sql.wall.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <p>
 * Description  : 摘要工具类
 * </p>
 */
public class DigestUtils {

    /**
     * 计算SHA-1摘要
     *
     * @param data 数据
     * @return SHA-1摘要（20字节）
     */
    public static byte[] sha1(byte[] data) throws NoSuchAlgorithmException {
        // A new MessageDigest per call, so concurrent callers share no state.
        return MessageDigest.getInstance("SHA-1").digest(data);
    }

}
