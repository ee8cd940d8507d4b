/*
 * Seals prompt text with AES-GCM and opens it again. encrypt draws a fresh random IV on each call,
 * puts it in front of the cipher output, which includes the 16-byte tag, and Base64-encodes the
 * whole; decrypt splits the same layout apart. Both build their Cipher through cipher, which
 * derives the key anew each time, so text opens only where the key setting matches the one used to
 * seal it.
 */
package kd.ai.gai.core.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.ai.gai.core.domain.dto.Prompt;

/**
 * 提示词的加密：AES/GCM，密钥取自设置 "gai.prompt.key" 的 SHA-256 摘要（前 16 字节）；密文是随机的 12 字节
 * IV 接加密结果，Base64 编码。Decrypt 用同一密钥还原。
 */
public class Encrypt {
    private static final int IV_LENGTH = 12;

    /**
     * 提示词文本的密文。
     */
    public static String encrypt(Prompt prompt) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV for every message, since GCM must not reuse an IV under the same
            // key.
            new SecureRandom().nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(prompt.getPrompt().getBytes(StandardCharsets.UTF_8));
            // IV first, then ciphertext and tag: a 5-byte prompt gives 12 + 5 + 16 = 33 bytes,
            // which Base64 encodes as 44 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 密文还原为文本；密文不是用本密钥加密的时抛出异常。
     */
    public static String decrypt(String ciphertext) throws GeneralSecurityException {
        byte[] all = Base64.getDecoder().decode(ciphertext);
        // Rejects input with nothing after the IV; input shorter than IV plus tag still fails
        // later in doFinal, and a wrong key or altered text fails the tag check there.
        if (all.length <= IV_LENGTH) {
            throw new GeneralSecurityException("ciphertext too short");
        }
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(all, IV_LENGTH));
        return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        // The first 16 bytes of the 32-byte SHA-256 digest form an AES-128 key.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(System.getProperty("gai.prompt.key", "gai").getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
