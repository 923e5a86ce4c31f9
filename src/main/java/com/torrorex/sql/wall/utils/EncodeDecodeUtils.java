package com.torrorex.sql.wall.utils;

/**
 * <p>
 * Description  : 编解码工具类
 * </p>
 */
public class EncodeDecodeUtils {

    /**
     * 字节数组转小写十六进制字符串
     *
     * @param data 数据
     * @return 十六进制字符串
     */
    public static String encodeHex(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking with 0xF undoes sign extension: byte -1 gives "ff", never a negative digit.
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }

}
