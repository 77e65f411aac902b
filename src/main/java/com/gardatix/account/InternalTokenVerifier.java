/*
 * Checks the shared internal token header on service-to-service requests against the configured
 * value. The header name here is the same one AccountClient sends.
 */
package com.gardatix.account;

import com.gardatix.platform.common.BusinessException;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class InternalTokenVerifier {
    public static final String HEADER = "X-Internal-Token";

    private final String expected;

    public InternalTokenVerifier(@Value("${app.internal-token}") String expected) {
        this.expected = expected;
    }

    public void require(HttpServletRequest request) {
        String actual = request.getHeader(HEADER);
        if (!isValid(actual)) {
            throw new BusinessException(401, "内部调用未授权");
        }
    }

    /**
     * A null or blank configured token rejects every caller, so an unset property cannot match an
     * empty header. MessageDigest.isEqual compares the UTF-8 bytes in a time that does not depend
     * on where they first differ.
     */
    public boolean isValid(String actual) {
        if (expected == null || expected.isBlank() || actual == null || actual.isBlank()) {
            return false;
        }
        return MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.UTF_8),
                actual.getBytes(StandardCharsets.UTF_8));
    }
}
