/*
 * Hashes text with Spring's DigestUtils; fixing UTF-8 keeps the digest independent of the platform
 * charset, and a null text throws NullPointerException.
 */
package com.bellerex.util.security;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

public class MD5Util {
    /** The 32-character lower-case hex MD5 of the text's UTF-8 bytes. */
    public static String getCrypt(String text) {
        return DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
    }
}
