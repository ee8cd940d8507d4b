/*
 * Infers a name-to-type map for what a script returns by reading only the text after its last
 * "return" keyword, without a real parser. parseResultStructure takes that tail and pulls out the
 * returned expression with a regex. parseReturnValue then either splits an object literal into
 * top-level key/value pairs through parseObjectProperties and parseKeyValue, or maps a single
 * value to an "output" entry. The only types produced are the STRING and INTEGER descriptions,
 * chosen by isStringLiteral and isNumber. If the map ends up empty, it falls back to a single
 * "output" string entry.
 */
package kd.ai.gai.plugin.flow.config.helper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.bos.dataentity.utils.StringUtils;

public class CodeStructureParser {

    /**
     * 解析代码中的return语句并提取返回变量结构
     */
    public static Map<String, String> parseResultStructure(String userCode) {
        // 使用LinkedHashMap保持插入顺序
        Map<String, String> resultStructure = new LinkedHashMap<>();

        // Null or empty code returns the same single "output" string entry that the fallback at
        // the end produces.
        if (StringUtils.isEmpty(userCode)) {
            resultStructure.put("output", ParamType.STRING.getDesc()); // 默认string类型
            return resultStructure;
        }

        // 查找最后一个return语句
        int lastReturnIndex = userCode.lastIndexOf("return");
        if (lastReturnIndex != -1) {
            String returnSection = userCode.substring(lastReturnIndex);

            // 提取return语句内容
            Pattern returnPattern = Pattern.compile("return\\s+(.+?)(?:;\\s*$|$)", Pattern.DOTALL);
            Matcher returnMatcher = returnPattern.matcher(returnSection);

            // "return" without following whitespace, as in "return;", fails the \s+ part, so the
            // map stays empty and gets the default entry.
            if (returnMatcher.find()) {
                String returnValue = returnMatcher.group(1).trim();

                // 过滤掉 undefined 和脚本内容
                if (!returnValue.equals("undefined") && !returnValue.contains("__log_content")) {
                    // 解析返回值
                    parseReturnValue(returnValue, resultStructure);
                }
            }
        }

        // 如果结果为空，添加默认的output结构
        if (resultStructure.isEmpty()) {
            resultStructure.put("output", ParamType.STRING.getDesc());
        }
        return resultStructure;
    }

    /**
     * 解析return后面的值
     */
    private static void parseReturnValue(String returnValue, Map<String, String> resultStructure) {
        // 移除首尾空格
        returnValue = returnValue.trim();

        // Only a value that both starts and ends with a brace is split into properties, after its
        // outer braces are stripped. Every other value becomes one "output" key: a numeric literal
        // such as 42 or 3.5 gives INTEGER, and anything else gives STRING.
        if (returnValue.startsWith("{") && returnValue.endsWith("}")) {
            // 对象字面量
            String content = returnValue.substring(1, returnValue.length() - 1);
            parseObjectProperties(content, resultStructure);
        } else if (isStringLiteral(returnValue)) {
            // 字符串字面量
            resultStructure.put("output", ParamType.STRING.getDesc());
        } else if (isNumber(returnValue)) {
            // 数字字面量
            resultStructure.put("output", ParamType.INTEGER.getDesc());
        } else {
            // 变量引用或其他表达式，假设为字符串类型
            resultStructure.put("output", ParamType.STRING.getDesc());
        }
    }

    /**
     * 解析对象的属性
     */
    private static void parseObjectProperties(String content, Map<String, String> resultStructure) {
        // 简单的属性解析，处理基本的key-value对
        int level = 0;
        // inString and quote track whether the scanner is inside a literal opened by ", ' or `.
        // level counts brace and bracket nesting. Together they keep commas inside strings or
        // nested structures from splitting a pair.
        boolean inString = false;
        char quote = 0;
        StringBuilder current = new StringBuilder();

        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);

            if (!inString && (c == '"' || c == '\'' || c == '`')) {
                inString = true;
                quote = c;
            } else if (inString && c == quote && (i == 0 || content.charAt(i - 1) != '\\')) {
                inString = false;
            } else if (!inString) {
                if (c == '{' || c == '[') level++;
                else if (c == '}' || c == ']') level--;
                else if (c == ',' && level == 0) {
                    parseKeyValue(current.toString(), resultStructure);
                    current = new StringBuilder();
                    continue;
                }
            }

            // Quotes and brackets stay in the chunk, so parseKeyValue can still judge the value by
            // its first and last characters.
            current.append(c);
        }

        // The last pair has no trailing comma, so it is flushed here. After a trailing comma the
        // chunk is empty or whitespace, and it adds nothing.
        if (current.length() > 0) {
            parseKeyValue(current.toString(), resultStructure);
        }
    }

    /**
     * 解析单个键值对
     */
    private static void parseKeyValue(String pair, Map<String, String> resultStructure) {
        // A chunk with no colon, or one that starts with a colon, adds nothing. So shorthand
        // properties such as "{a, b}" produce no entries.
        int colonIndex = pair.indexOf(':');
        if (colonIndex > 0) {
            // The key is the text before the first colon, trimmed and with double and single
            // quotes removed; for example, "'user name'" becomes "user name". Backticks are kept.
            String key = pair.substring(0, colonIndex).trim().replaceAll("[\"']", "");
            String value = pair.substring(colonIndex + 1).trim();

            // 推断值类型
            String paramType;
            if (isStringLiteral(value)) {
                paramType = ParamType.STRING.getDesc();
            } else if (value.startsWith("{") || value.startsWith("[")) {
                // 简化处理，复杂结构设为string
                paramType = ParamType.STRING.getDesc();
            } else if (isNumber(value)) {
                // isNumber accepts any double, so "count: 3.5" and "n: 1e3" are also typed
                // INTEGER.
                paramType = ParamType.INTEGER.getDesc();
            } else {
                paramType = ParamType.STRING.getDesc();
            }

            // A duplicate key replaces the earlier type but keeps its original position, because
            // LinkedHashMap keeps insertion order on re-put.
            resultStructure.put(key, paramType);
        }
    }

    /**
     * 检查是否为字符串字面量
     */
    private static boolean isStringLiteral(String value) {
        value = value.trim();
        // Only the first and last characters are checked, so a lone "\"" of length one also counts
        // as a string literal.
        return (value.startsWith("\"") && value.endsWith("\"")) ||
                (value.startsWith("'") && value.endsWith("'")) ||
                (value.startsWith("`") && value.endsWith("`"));
    }

    /**
     * 检查是否为数字
     */
    private static boolean isNumber(String value) {
        // Double.parseDouble also accepts "NaN", "Infinity" and suffixed forms such as "1d" or
        // "2f", so these count as numbers.
        try {
            Double.parseDouble(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

}
