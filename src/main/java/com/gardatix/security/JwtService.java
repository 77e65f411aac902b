/*
 * Verifies signed user JWTs with an HMAC key built from the UTF-8 bytes of the configured secret,
 * then checks that each token is meant for user APIs. A token passes only if its signature
 * verifies (30 seconds of clock skew allowed on time claims), its audience includes the configured
 * value, and its tokenType is not MACHINE in any letter case.
 */
package com.gardatix.security;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class JwtService {
    private final SecretKey key;
    private final String audience;

    public JwtService(@Value("${app.jwt.secret}") String secret,
                      @Value("${app.jwt.audience:gardatix-user}") String audience) {
        key = Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
        this.audience = audience;
    }

    public Claims parse(String token) {
        Claims claims = Jwts.parser()
                .verifyWith(key)
                .clockSkewSeconds(30)
                .build()
                .parseSignedClaims(token)
                .getPayload();
        // A missing aud claim counts as a mismatch, so a token without an audience is rejected.
        if (claims.getAudience() == null || !claims.getAudience().contains(audience)) {
            throw new MalformedJwtException("JWT audience is not valid for user APIs");
        }
        if ("MACHINE".equalsIgnoreCase(claims.get("tokenType", String.class))) {
            throw new MalformedJwtException("Machine identities cannot call user APIs");
        }
        return claims;
    }
}
