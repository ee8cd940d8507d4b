/*
 * Accepts a header name only if every character is an ASCII letter or digit or one of the token
 * symbols.
 */
package kd.ai.gai.core.agent.tool.util;

/**
 * 请求头名称校验：非空，且只含 RFC 7230 的 token 字符
 */
public class HttpHeaderValidator {

    private static final String TOKEN_CHARS = "!#$%&'*+-.^_`|~";

    public static boolean isValidHeaderName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        for (char c : name.toCharArray()) {
            // The c < 128 test keeps letters such as é and digits from other scripts from passing
            // isLetterOrDigit.
            boolean letterOrDigit = c < 128 && Character.isLetterOrDigit(c);
            if (!letterOrDigit && TOKEN_CHARS.indexOf(c) < 0) {
                return false;
            }
        }
        return true;
    }
}
