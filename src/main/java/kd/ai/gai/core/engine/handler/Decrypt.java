/*
 * Replaces a Prompt's text in place with its decrypted form from Encrypt.decrypt. Security and
 * argument failures are rethrown as IllegalStateException with the cause kept.
 */
package kd.ai.gai.core.engine.handler;

import java.security.GeneralSecurityException;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.util.Encrypt;

/**
 * 加密提示词的解密：提示词文本（Encrypt 的密文）换成原文。
 */
public class Decrypt {
    public static void decrypt(Prompt prompt) {
        try {
            prompt.setPrompt(Encrypt.decrypt(prompt.getPrompt()));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
