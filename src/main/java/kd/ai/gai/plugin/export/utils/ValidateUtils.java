/*
 * Holds static checks for values a user enters. One check tests whether a replacement value parses
 * as a long for the numeric field types. Another tests a path by splitting it on slashes and
 * backslashes and checking each segment with the file-name rules: length, forbidden characters,
 * leading or trailing dots, and reserved Windows device names. A third tests a version string by
 * checking each dot-separated part against a pattern, where only the third part may carry a
 * suffix. All three return false on bad input and do not throw.
 */
package kd.ai.gai.plugin.export.utils;

import java.nio.file.InvalidPathException;
import java.util.regex.Pattern;

import kd.ai.gai.plugin.export.objects.SettableFieldType;

public class ValidateUtils {
    /**
     * 表单默认替换值的类型是否合法
     *
     * @param type 字段默认替换值的类型
     * @param code 字段默认替换值的字符串
     * @return 是否合法
     */
    public static boolean isValidReplaceValue(SettableFieldType type, String code) {
        // Only LONG_FIELD, ORG_FIELD and USER_FIELD must parse as a long; any other type accepts
        // any code. For these three, "12a" returns false, "-5" returns true, and a null code also
        // returns false because parseLong throws NumberFormatException for null.
        if (type == SettableFieldType.LONG_FIELD || type == SettableFieldType.ORG_FIELD || type == SettableFieldType.USER_FIELD) {
            try {
                Long.parseLong(code);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches any one of < > : " / | ? * or a control character from 0x00 to 0x1f. find() rejects
     * a name that contains any of them anywhere.
     */
    private static final Pattern INVALID_FILENAME_PATTERN = Pattern.compile("[<>:\"/|?*\\x00-\\x1f]");
    /**
     * 路径是否合法
     * @param path 路径
     * @return 是否合法
     */
    public static boolean isValidPath(String path) {
        if (path == null || path.trim().isEmpty()) {
            return false;
        }

        try {
            // The 260-character limit applies to the untrimmed path as given.
            if (path.length() > 260) {
                return false;
            }

            // Doubled separators are rejected here because the split below would merge them.
            // "a//b" is rejected, while "/data/out" passes: its leading empty segment is skipped
            // in the loop.
            if (path.contains("//") || path.contains("\\\\")) {
                return false;
            }

            // Splits on runs of slashes and backslashes. For example, "C:\\out" yields "C:" and
            // "out", and "C:" fails the file-name check because of the colon.
            String[] pathComponents = path.split("[/\\\\]+");
            for (String component : pathComponents) {
                if (!component.isEmpty() && !isValidFileName(component)) {
                    return false;
                }
            }

            return true;
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Compared case-insensitively, both alone and with any extension.
     */
    private static final String[] WINDOWS_RESERVED_NAMES = {
            "CON", "PRN", "AUX", "NUL",
            "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
            "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"
    };
    /**
     * 文件名是否合法
     * @param fileName 文件名
     * @return 是否合法
     */
    public static boolean isValidFileName(String fileName) {
        if (fileName == null || fileName.trim().isEmpty()) {
            return false;
        }
        // All checks below run on the trimmed name, so surrounding spaces do not count toward the
        // 255-character limit.
        String trimmedName = fileName.trim();

        if (trimmedName.length() > 255) {
            return false;
        }

        if (INVALID_FILENAME_PATTERN.matcher(trimmedName).find()) {
            return false;
        }

        // A name that begins or ends with a dot is rejected, such as ".env" or "report.".
        if (trimmedName.startsWith(".") || trimmedName.endsWith(".") ||
                trimmedName.startsWith(" ") || trimmedName.endsWith(" ")) {
            return false;
        }

        String upperName = trimmedName.toUpperCase();
        for (String reserved : WINDOWS_RESERVED_NAMES) {
            // "con.txt" becomes "CON.TXT", which starts with "CON." and is rejected. "CONSOLE"
            // passes because it neither equals "CON" nor starts with "CON.".
            if (upperName.equals(reserved) || upperName.startsWith(reserved + ".")) {
                return false;
            }
        }

        if (trimmedName.matches("^\\.+$")) {
            return false;
        }

        return true;
    }

    /**
     * VERSION1_PATTERN allows one to three digits only. VERSION3_PATTERN allows one to three
     * digits, optionally followed by - or _ and then letters or digits.
     */
    private static final Pattern VERSION1_PATTERN = Pattern.compile("^(\\d{1,3})$");
    private static final Pattern VERSION3_PATTERN = Pattern.compile("^\\d{1,3}(?>[-_][a-zA-Z0-9]*)?$"); // 1-3位数字 + 可选后缀

    /**
     * 版本是否合法
     * @param version 版本号
     * @return 是否合法
     */
    public static boolean isValidVersion(String version) {
        if (version == null || version.trim().isEmpty()) {
            return false;
        }
        String trimmedVersion = version.trim();
        // Example: "1.2.3-beta" splits into "1", "2" and "3-beta" and passes. "1.2-beta" fails
        // because the second part must be digits only. "1..2" fails on its empty middle part.
        String[] versionParts = trimmedVersion.split("\\.");
        for (int i = 0; i < versionParts.length; i++) {
            if (i == 2) {
                if (!VERSION3_PATTERN.matcher(versionParts[i]).matches()) {
                    return false;
                }
            } else {
                if (!VERSION1_PATTERN.matcher(versionParts[i]).matches()) {
                    return false;
                }
            }
        }
        // The 100-character limit is checked only after every part has matched its pattern.
        return trimmedVersion.length() <= 100;
    }
}
