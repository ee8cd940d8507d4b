/*
 * Loads text resources from the classpath and fills the export readme template with localized
 * strings. loadFile is shared with HtmlUtils. buildExportReadmeHtml replaces each {{...}}
 * placeholder with a ResManager string looked up by key in the ai-gai-plugin resource project. A
 * placeholder in the template without a matching replace stays in the output as written.
 */
package kd.ai.gai.plugin.export.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class ResourceUtils {
    private static final String EXPORT_README_TEMPLATE = "gai_export_readme_1_1.html";

    /**
     * 构建导出目录html说明
     *
     * @return html内容
     */
    public static String buildExportReadmeHtml() {
        // Replacements run one after another on the returned string. String.replace substitutes
        // every occurrence, so a placeholder repeated in the template is filled at each spot.
        String html = loadFile(EXPORT_README_TEMPLATE);
        html = html.replace("{{title}}", ResManager.loadKDString("Agent开发平台数据导出说明", "GaiExportReadme_0", "ai-gai-plugin"));
        html = html.replace("{{section_support}}", ResManager.loadKDString("支持场景", "GaiExportReadme_1", "ai-gai-plugin"));
        html = html.replace("{{support_desc}}", ResManager.loadKDString("导出Agent开发平台数据资源，支持通过合并到补丁包的方式部署迁移数据到其他环境。", "GaiExportReadme_2", "ai-gai-plugin"));
        html = html.replace("{{section_capability}}", ResManager.loadKDString("提供能力", "GaiExportReadme_3", "ai-gai-plugin"));
        html = html.replace("{{cap_1}}", ResManager.loadKDString("支持助手、智能体、任务流、工具、提示词、模型服务等数据导出;知识库的导出暂不支持。",  "GaiExportReadme_4", "ai-gai-plugin"));
        html = html.replace("{{cap_2}}", ResManager.loadKDString("支持将部分数据字段值统一替换为目标环境中的对应值，如组织，人员，模型服务配置等。",  "GaiExportReadme_5", "ai-gai-plugin"));
        html = html.replace("{{cap_3}}", ResManager.loadKDString("支持“强制更新”（删除后插入）或“插入不存在的数据”（仅追加ID不存在的数据）两种方式。",  "GaiExportReadme_6", "ai-gai-plugin"));
        html = html.replace("{{section_notes}}", ResManager.loadKDString("注意事项", "GaiExportReadme_7", "ai-gai-plugin"));
        html = html.replace("{{note_1}}", ResManager.loadKDString("数据导出的源环境/导入的目标环境的苍穹平台版本和Agent开发平台版本要保持一致。", "GaiExportReadme_8", "ai-gai-plugin"));
        html = html.replace("{{note_2}}", ResManager.loadKDString("在目标环境执行前，为了防止数据冲突产生意外或不一致，请备份目标库。", "GaiExportReadme_9", "ai-gai-plugin"));
        html = html.replace("{{note_3}}", ResManager.loadKDString("如有存在Java插件开发，请将导出的包合并到补丁包，再一并部署。", "GaiExportReadme_10", "ai-gai-plugin"));
        html = html.replace("{{note_4}}", ResManager.loadKDString("导出数据时，需要注意导出对象关联的其他对象是不是需要一并导出。", "GaiExportReadme_11", "ai-gai-plugin"));
        html = html.replace("{{note_5}}", ResManager.loadKDString("在目标环境，导入的数据可能需要进行调整、验证和完善。", "GaiExportReadme_12", "ai-gai-plugin"));
        html = html.replace("{{note_6}}", ResManager.loadKDString("针对业务对象查询和生成情况需要确保目标环境元数据和依赖的业务数据已经存在，如不存在可通过苍穹进行数据迁移。", "GaiExportReadme_13", "ai-gai-plugin"));
        html = html.replace("{{note_7}}", ResManager.loadKDString("相同主键默认导出基础资料管控表(_u)的第一行数据。", "GaiExportReadme_14", "ai-gai-plugin"));
        html = html.replace("{{note_8}}", ResManager.loadKDString("暂不支持对水平分表、附件表的Schema和数据导出。", "GaiExportReadme_15", "ai-gai-plugin"));
        return html;
    }

    /**
     * 读取文件内容
     * @param resourceFile 资源文件
     * @return 文件内容
     */
    public static String loadFile(String resourceFile) {
        // The path is resolved through the class loader, so it is relative to the classpath root
        // and takes no leading slash, as in the templates/... path used by HtmlUtils.
        try (InputStream input = ResourceUtils.class.getClassLoader().getResourceAsStream(resourceFile)) {
            if (input != null) {
                try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8);
                     BufferedReader br = new BufferedReader(reader);) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Each line is re-terminated with the platform separator. Original line
                        // endings are therefore normalized, and a non-empty file always ends with
                        // a separator.
                        sb.append(line).append(System.lineSeparator());
                    }
                    return sb.toString();
                }
            } else {
                // A missing resource raises a business exception whose localized message has the
                // file name filled in. Read failures are wrapped in RuntimeException below.
                throw new KDBizException(ResManager.loadKDString("未找到资源文件：%1$s","ResourceUtils_auto_1", "ai-gai-plugin", resourceFile));
            }
        } catch (IOException e) {
            throw new RuntimeException("read resource file error", e);
        }
    }
}
