package com.galroto.codesearch.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the key that every index API request carries in its requestKey field. The key is the
 * Base64 encoding of "timestamp:nonce:signature": the time in milliseconds since the epoch, 16
 * random bytes in hex, and the hex HMAC-SHA256 of "timestamp:nonce" under the shared secret. A
 * server holding the same secret recomputes the signature and refuses a key whose time is too far
 * from its own; the secret itself never travels.
 */
public class ScmRequestKey {
    private static final SecureRandom random = new SecureRandom();

    private ScmRequestKey() {
    }

    public static String createScmRequestKey(String secret) {
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        // The random nonce keeps two keys made in the same millisecond apart. Example payload: 13
        // digits of time, a colon and 32 hex digits for the 16 bytes.
        String payload = System.currentTimeMillis() + ":" + HexFormat.of().formatHex(nonce);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The secret must not be null; an empty one makes SecretKeySpec throw
            // IllegalArgumentException, which this catch does not take.
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String signature = HexFormat.of().formatHex(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
            return Base64.getEncoder().encodeToString((payload + ":" + signature).getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            // Every Java platform must offer HmacSHA256, so this should not occur; it is unchecked
            // to spare callers a throws clause.
            throw new IllegalStateException("HmacSHA256 is not available", e);
        }
    }
}
