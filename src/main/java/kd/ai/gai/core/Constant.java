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
