package kd.ai.gai.plugin.i18n;

/**
 * 参数校验工具类
 */
public final class ValidateUtils {

    // 私有构造方法，防止实例化
    private ValidateUtils() {
        // 工具类不允许实例化
    }

    /**
     * 检查对象是否为 null
     * @param obj 要检查的对象
     * @param paramName 参数名称（用于异常信息）
     * @throws IllegalArgumentException 如果对象为 null
     */
    public static void requireNonNull(Object obj, String paramName) {
        if (obj == null) {
            throw new IllegalArgumentException(buildMessage(paramName, "cannot be null"));
        }
    }

    /**
     * 检查字符串是否为 null 或空字符串（不允许空白字符）
     * @param str 要检查的字符串
     * @param paramName 参数名称（用于异常信息）
     * @throws IllegalArgumentException 如果字符串为 null 或空字符串
     */
    public static void requireNonEmpty(String str, String paramName) {
        // null gets its own message, distinct from the blank case below.
        if (str == null) {
            throw new IllegalArgumentException(buildMessage(paramName, "cannot be null"));
        }
        // Whitespace-only input such as "  " is rejected as blank, not only "".
        if (str.trim().isEmpty()) {
            throw new IllegalArgumentException(buildMessage(paramName, "cannot be empty or blank"));
        }
    }

    /**
     * 检查枚举对象是否为 null
     * @param e 要检查的枚举对象
     * @param paramName 参数名称（用于异常信息）
     * @throws IllegalArgumentException 如果枚举对象为 null
     */
    public static void requireNonNullEnum(Enum<?> e, String paramName) {
        if (e == null) {
            throw new IllegalArgumentException(buildMessage(paramName, "cannot be null"));
        }
    }

    /**
     * 构建错误信息
     */
    private static String buildMessage(String paramName, String reason) {
        // A null or blank paramName falls back to "parameter". For example, buildMessage(" ",
        // "cannot be null") gives "parameter cannot be null".
        String name = (paramName == null || paramName.trim().isEmpty()) ? "parameter" : paramName.trim();
        return name + " " + reason;
    }


}
