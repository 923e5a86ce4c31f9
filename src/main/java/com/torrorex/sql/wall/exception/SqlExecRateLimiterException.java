/*
 * Unchecked exception for SQL executions that exceed the configured rate limit.
 */
package com.torrorex.sql.wall.exception;

/**
 * <p>
 * Description  : SQL执行频率超出限制异常
 * </p>
 */
public class SqlExecRateLimiterException extends RuntimeException {

    public SqlExecRateLimiterException() {
    }

    public SqlExecRateLimiterException(String message) {
        super(message);
    }

}
