/*
 * Renders the export summary as HTML by building section markup in a StringBuilder and injecting
 * it, together with a localized title, into a classpath template loaded through
 * ResourceUtils.loadFile.
 */
package kd.ai.gai.plugin.export.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class HtmlUtils {

    private static final String TITLE_TEMPLATE = "<div class=\"export_section-title\">%s</div>";
    private static final String ITEM_TEMPLATE = "<p>%s</p>";

    /**
     * 生成导出摘要HTML
     * 不使用模板引擎，而是直接拼接
     * @param data 数据
     * @return String
     */
    public static String template(Map<String, Object> data) {
        StringBuilder sb = new StringBuilder();
        // Without a "sections" key the content is empty, but the template and title are still
        // filled in. Each section must hold "title" as a String and "items" as a String[], or the
        // casts fail.
        if (data.containsKey("sections")) {
            List<Map<String, Object>> sections = (List<Map<String, Object>>) data.get("sections");
            for (Map<String, Object> section : sections) {
                String title = (String) section.get("title");
                sb.append(String.format(TITLE_TEMPLATE, title)).append(System.lineSeparator());
                sb.append("<div class=\"export_content\">").append(System.lineSeparator());
                String[] items = (String[]) section.get("items");
                for (String item : items) {
                    sb.append(String.format(ITEM_TEMPLATE, item)).append(System.lineSeparator());
                }
                sb.append("</div>").append(System.lineSeparator());
            }
        }
        // Both placeholders are substituted with String.replace, so every occurrence of
        // {{export_title}} and {{content}} in the template is filled.
        String tpl = ResourceUtils.loadFile("templates/gai_export_summary_template_1.1.tpl");
        tpl = tpl.replace("{{export_title}}", ResManager.loadKDString("导出数据配置信息", "GaiExportSummary_0", "ai-gai-plugin" ));
        return tpl.replace("{{content}}", sb.toString());
    }
}
