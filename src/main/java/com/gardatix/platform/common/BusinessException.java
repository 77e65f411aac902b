package com.gardatix.platform.common;

/**
 * A refusal that reaches the caller with its HTTP status and message.
 */
public class BusinessException extends RuntimeException {
    private final int status;

    public BusinessException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int status() {
        return status;
    }
}
