package com.gardatix.platform.common;

/**
 * The JSON envelope of every API answer, and of the account service's answers: code 0 is success.
 */
public record ApiResponse<T>(int code, String message, T data) {
    public static <T> ApiResponse<T> ok(T data) {
        return new ApiResponse<>(0, "ok", data);
    }
}
