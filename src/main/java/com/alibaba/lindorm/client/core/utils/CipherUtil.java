package com.alibaba.lindorm.client.core.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes for cipher key passwords, so the password itself is never sent.
 */
public final class CipherUtil {

    private CipherUtil() {
    }

    /**
     * @return the 128-bit MD5 digest of the UTF-8 bytes of the text
     * @throws IllegalArgumentException if the text is null
     */
    public static byte[] hash128(String text) {
        if (text == null) {
            throw new IllegalArgumentException("Cannot hash a null password");
        }
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
