/*
 * Groups platform constants in nested holder classes: a shared map of script globals for the task
 * flow engine, the default prompt optimization template, the list of handled file types and a log
 * prefix for structured knowledge data. The script map is one static, mutable, concurrent instance
 * shared by every caller.
 */
package kd.ai.gai.core;

/**
 * 平台常量。
 */
public class Constant {
    /**
     * 任务流引擎
     */
    public static class ENGINE {
        /** 每次执行代码节点时放入脚本上下文的全局变量。 */
        public static final java.util.Map<String, Object> scriptCtx = new java.util.concurrent.ConcurrentHashMap<>();
    }

    /**
     * 提示词
     */
    public static class GaiPrompt {
        /** 提示词自动优化的默认模板：{{name}} 换成提示词的名称，{{prompt}} 换成提示词文本。 */
        public static String getTemplateDefaultPrompt() {
            // The Chinese text is the default wording; the key and the resource group let
            // ResManager supply a localized copy.
            return kd.bos.dataentity.resource.ResManager.loadKDString("你是一名提示词工程专家。请优化下面名为“{{name}}”的提示词，使它的角色、目标、"
                    + "步骤、约束和输出格式清晰完整，保留其中的变量（形如 {{变量}}），只输出优化后的提示词。\n提示词：\n{{prompt}}",
                    "Constant_GaiPrompt_0", "ai-gai-core");
        }
    }

    /**
     * 文档知识库
     */
    public static class RepoInfo {
        /** 可处理的文件类型：上传文件的类型（MIME）包含其中之一即取该值，docx 须在 doc 之前。 */
        public static final String[] handle_file_type = {"pdf", "docx", "doc", "json", "markdown", "plain"};
    }

    /**
     * 结构化知识库的字段定义
     */
    public static class RepoSchema {
        public static String getLogPrefix() {
            return "【知识库-结构化数据】";
        }
    }
}
