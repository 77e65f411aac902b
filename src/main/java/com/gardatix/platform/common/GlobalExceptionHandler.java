/*
 * Turns every BusinessException thrown by a controller into a response whose HTTP status and body
 * code both equal the exception's status, with its message and no data.
 */
package com.gardatix.platform.common;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class GlobalExceptionHandler {

    @ExceptionHandler(BusinessException.class)
    public ResponseEntity<ApiResponse<Void>> business(BusinessException exception) {
        return ResponseEntity.status(exception.status())
                .body(new ApiResponse<>(exception.status(), exception.getMessage(), null));
    }
}
