package kd.ai.gai.core.domain.vo;

/**
 * 对话的上下文数据（参考文件等）。
 */
public class ContextData {

    /**
     * 一个文件：来源（如 "byUpload" 上传的智能体文件）与文件 id
     */
    public static class Item {
        private String source;
        private String fileId;

        public Item() {
        }

        public Item(String source, String fileId) {
            this.source = source;
            this.fileId = fileId;
        }

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public String getFileId() {
            return fileId;
        }

        public void setFileId(String fileId) {
            this.fileId = fileId;
        }
    }
}
