/*
 * Hashes text as UTF-8 bytes with a named MessageDigest algorithm and returns the digest as
 * lowercase hex.
 */
package kd.ai.gai.flow.script.encoding;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要：文本按给定算法（如 "SHA-256"）取摘要，以十六进制小写文本给出；同一文本总得到同一摘要。
 */
public class EncryptUtil {
    public static String encrypt(String text, String algorithm) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps two digits per byte, negative bytes included: -1 becomes "ff", so
                // SHA-256 always yields 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name surfaces as an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }
}
