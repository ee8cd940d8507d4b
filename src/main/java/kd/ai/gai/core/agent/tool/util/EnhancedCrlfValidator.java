package kd.ai.gai.core.agent.tool.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * 换行注入校验：值中含回车、换行（原样、URL 编码或转义写法、Unicode 换行符）即不合法
 */
public class EnhancedCrlfValidator {

    private static final Pattern CRLF = Pattern.compile("[\\r\\n\\u0085\\u2028\\u2029]|%0[ad]|\\\\[rn]|\\\\u000[ad]", Pattern.CASE_INSENSITIVE);

    public static boolean containsCrlfVariant(String value) {
        if (value == null) {
            return false;
        }
        if (CRLF.matcher(value).find()) {
            return true;
        }
        try {
            String decoded = URLDecoder.decode(value, StandardCharsets.UTF_8.name());
            return !decoded.equals(value) && CRLF.matcher(decoded).find();
        } catch (Exception e) {
            return false;
        }
    }
}
