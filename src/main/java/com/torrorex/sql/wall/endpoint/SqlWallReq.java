package com.torrorex.sql.wall.endpoint;

import lombok.Data;

/**
 * <p>
 * Description  : SQL防护墙端点查询参数
 * </p>
 */
@Data
public class SqlWallReq {

    /**
     * 排序字段：count、errorCount、rate、maxTime、maxRate、maxSumTime、lastSumTime
     */
    public String order = "lastSumTime";

    /**
     * 返回排序后的前N条
     */
    public int top = 100;

}
