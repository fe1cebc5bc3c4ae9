/*
 * Single-method contract mapping one string to another; Base64Util implements it.
 */
package com.bellerex.util.security;

public interface ISecurity {
    String decryption(String text);
}
