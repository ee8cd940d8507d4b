/*
 * Converts a pipe-delimited text table into an insertion-ordered map, taking the key from the
 * first column and the value from the second column of each data row.
 */
package kd.ai.gai.test.embedctrl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TableParser {
    public static Map<String, String> parseTableToJson(String input) {
        Map<String, String> resultMap = new LinkedHashMap<>();
        String[] lines = input.split("\n");
        Pattern fieldPattern = Pattern.compile("\\((\\w+)\\)");
        Pattern valuePattern = Pattern.compile(".*?\\((.*?)\\)");
        int lineNumber = 0;
        for (String line : lines) {
            lineNumber++;
            // The first line is skipped as the header, any line containing "---" is skipped as a
            // separator, and lines without "|" are ignored.
            if (lineNumber != 1&&!line.contains("---") && line.contains("|")) { // 跳过标题和分隔行
                // For "| Name (code) | x (42) |", parts[0] is empty, the key becomes "code" and
                // the value becomes "42"; a repeated key overwrites the earlier value.
                String[] parts = line.split("\\|", -1);
                if (parts.length >= 3) {
                    String field = parts[1].trim();
                    String value = parts[2].trim();
                    String key = extractWithRegex(field, fieldPattern,field);
                    String processedValue = extractWithRegex(value, valuePattern,value);
                    resultMap.put(key, processedValue);
                }
            }
        }
        return resultMap;
    }

    /**
     * Returns group 1 of the first match, or the given default when nothing matches, so a cell
     * without parentheses is kept as its trimmed text.
     */
    private static String extractWithRegex(String input, Pattern pattern,String Default) {
        Matcher matcher = pattern.matcher(input);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return Default;
    }

}
