/*
 * Strips chat-only markup from report Markdown by regex replacement, and passes null through as
 * null.
 */
package kd.ai.gai.core.aicreator.utils;

/**
 * 报告正文的整理：去掉对话中才有意义的标记。
 */
public class ReportGenerateUtils {
    /**
     * 指标标记 [gaiindicator]值[/gaiindicator] 只留下值。
     */
    public static String clearGaiIndicatorTag(String markdown) {
        // For example, [gaiindicator]12.5[/gaiindicator] becomes 12.5.
        return markdown == null ? null : markdown.replaceAll("\\[/?gaiindicator]", "");
    }

    /**
     * 去掉上标的引用序号 <sup>...</sup>。
     */
    public static String clearSupCitationTag(String markdown) {
        return markdown == null ? null : markdown.replaceAll("(?s)<sup>.*?</sup>", "");
    }
}
