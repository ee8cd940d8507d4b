/*
 * Defines two enums for structured knowledge bases. Each constant maps to the string stored in its
 * record field.
 */
package kd.ai.gai.core.repo.constant;

/**
 * 结构化知识库的常量。
 */
public class RepoConstant {
    /**
     * 知识库及其数据的向量化状态（字段 datastatus）。
     */
    public enum RepoDataStatus {
        NONE("none", "未处理"),
        PROCESSING("processing", "处理中"),
        SUCCESS("success", "成功"),
        FAILED("failed", "失败");

        /**
         * getName returns the display label; the inherited name() still returns the constant name,
         * such as SUCCESS.
         */
        private final String status;
        private final String name;

        RepoDataStatus(String status, String name) {
            this.status = status;
            this.name = name;
        }

        public String getStatus() {
            return status;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * 结构化知识库的类型（字段 repotype）：层级数据或表格数据。
     */
    public enum RepoType {
        LEVEL("level"),
        TABLE("table");

        /**
         * The value stored in the repotype field, for example "level" for LEVEL.
         */
        private final String type;

        RepoType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
