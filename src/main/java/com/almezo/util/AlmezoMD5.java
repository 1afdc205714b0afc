/*
 * Computes MD5 over a string's UTF-8 bytes or over raw bytes and returns the 16-byte digest as
 * hex.
 */
package com.almezo.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex characters; callers upper-case them.
 */
public class AlmezoMD5 {

    public static String MD5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return MD5FromBytes(text.getBytes("UTF-8"));
    }

    public static String MD5FromBytes(byte[] data) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] digest = md.digest(data);
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Masking with 0xff keeps the value in 0..255, so byte -1 prints as ff; %02x pads 0x0a
            // to 0a.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
