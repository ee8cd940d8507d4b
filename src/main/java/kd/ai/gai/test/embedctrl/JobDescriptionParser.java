/*
 * Splits a Markdown job description into title, basic info, duties and requirements using four
 * independent regexes, and stores each match in a plain holder. A section whose pattern finds no
 * match stays null. Three of the patterns are assembled from localized resource strings, whose
 * format arguments supply the regex pieces around the section headings. The heading text therefore
 * comes from the resource bundle, with the default Chinese text as fallback.
 */
package kd.ai.gai.test.embedctrl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;

public class JobDescriptionParser {

    public static JobDescription parseJobDescription(String markdown) {
        JobDescription jobDesc = new JobDescription();
        // This matches the first heading of any level, because in "## X" the second # starts a
        // match. A title line with no trailing newline yields no title; "# Dev\n\n## ..." gives
        // "Dev".
        Pattern titlePattern = Pattern.compile("#\\s+(.*?)\\n");
        Matcher titleMatcher = titlePattern.matcher(markdown);
        if (titleMatcher.find()) {
            jobDesc.setTitle(titleMatcher.group(1).trim());
        }

        // 获取岗位基本信息部分
        Pattern infoPattern = Pattern
                .compile(ResManager.loadKDString("%1$s岗位职责", "JobDescriptionParser_1", "ai-gai-plugin",
                        new Object[] { "#\\s+.*?\\n([\\s\\S]*?)\\n\\n##\\s+" }));
        // With the default text, the info is the lines after the first heading, up to a blank line
        // that precedes the duties heading.
        Matcher infoMatcher = infoPattern.matcher(markdown);
        if (infoMatcher.find()) {
            jobDesc.setJobInfo(infoMatcher.group(1).trim());
        }

        // 获取岗位职责部分
        Pattern dutyPattern = Pattern
                .compile(ResManager.loadKDString("%1$s岗位职责%2$s任职要求", "JobDescriptionParser_2", "ai-gai-plugin",
                        new Object[] { "##\\s+", "\\n([\\s\\S]*?)\\n\\n##\\s+" }));
        // The duties run from the duties heading to the next blank line followed by a "##"
        // heading; the lazy group stops at the first such break.
        Matcher dutyMatcher = dutyPattern.matcher(markdown);
        if (dutyMatcher.find()) {
            jobDesc.setDuties(dutyMatcher.group(1).trim());
        }

        // 获取任职要求部分
        Pattern reqPattern = Pattern.compile(ResManager.loadKDString("%1$s任职要求%2$s", "JobDescriptionParser_3",
                "ai-gai-plugin", new Object[] { "##\\s+", "\\n([\\s\\S]*)" }));
        // The requirements group is greedy and runs to the end of the text, so any later sections
        // are included in it.
        Matcher reqMatcher = reqPattern.matcher(markdown);
        if (reqMatcher.find()) {
            jobDesc.setRequirements(reqMatcher.group(1).trim());
        }

        return jobDesc;
    }

    /**
     * A mutable holder whose fields stay null until the parser sets them.
     */
    public static class JobDescription {
        private String title;
        private String jobInfo;
        private String duties;
        private String requirements;

        // Getters and setters
        public void setTitle(String title) {
            this.title = title;
        }

        public void setJobInfo(String jobInfo) {
            this.jobInfo = jobInfo;
        }

        public void setDuties(String duties) {
            this.duties = duties;
        }

        public void setRequirements(String requirements) {
            this.requirements = requirements;
        }

        public String getTitle() {
            return title;
        }

        public String getJobInfo() {
            return jobInfo;
        }

        public String getDuties() {
            return duties;
        }

        public String getRequirements() {
            return requirements;
        }
    }

}
