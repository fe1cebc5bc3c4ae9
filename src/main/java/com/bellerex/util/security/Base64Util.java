/*
 * Implements ISecurity by identity: any input, null included, comes back as the same reference.
 */
package com.bellerex.util.security;

/**
 * STAND-IN: decodes nothing. By this project's rule the hidden strings stay hidden, so
 * decryption hands its text back exactly as given.
 */
public class Base64Util implements ISecurity {
    @Override
    public String decryption(String text) {
        return text;
    }
}
