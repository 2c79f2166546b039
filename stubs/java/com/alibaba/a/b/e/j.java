// Stand-in for the digest helper of the request-signing library of this package (obfuscated
// names), which no package registry serves. SHA-1 digest and lowercase hex encoding.
package com.alibaba.a.b.e;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class j {

    /** SHA-1 digest of data. */
    public static byte[] c(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lowercase hex text of bytes. */
    public static String a(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
