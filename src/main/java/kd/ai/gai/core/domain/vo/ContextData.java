/*
 * Carries the context data for one chat turn: the session, task and flow it belongs to, a title,
 * and a list of files. An Item can be built from just a source and a file id, as for an uploaded
 * agent file. It can also be filled through setters with a name, content, order, type and preview
 * flag, as for a reference file. On the outer class only taskId can change after construction; the
 * other fields are set only by the full constructor.
 */
package kd.ai.gai.core.domain.vo;

import java.util.List;

import kd.ai.gai.core.enuz.AttType;

/**
 * 对话的上下文数据（参考文件等）：所属会话、任务和任务流，标题与文件列表。
 */
public class ContextData {
    private String chatSessionId;
    private String taskId;
    private String flowId;
    private String title;
    /**
     * Null when built with the no-argument constructor; the list is stored as passed, not copied.
     */
    private List<Item> fileList;

    public ContextData() {
    }

    public ContextData(String chatSessionId, String taskId, String flowId, String title, List<Item> fileList) {
        this.chatSessionId = chatSessionId;
        this.taskId = taskId;
        this.flowId = flowId;
        this.title = title;
        this.fileList = fileList;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getFlowId() {
        return flowId;
    }

    public String getTitle() {
        return title;
    }

    public List<Item> getFileList() {
        return fileList;
    }

    /**
     * 一个文件：来源（如 "byUpload" 上传的智能体文件）与文件 id；参考文件还有名称、内容（链接）、序号、类型，
     * 以及是否在本系统中预览
     */
    public static class Item {
        private String source;
        private String fileId;
        private String name;
        private String content;
        /**
         * Defaults to 0 when not set.
         */
        private int order;
        private AttType type;
        /**
         * False unless set, as for items built with the two-argument constructor.
         */
        private boolean previewByCosmic;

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

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public AttType getType() {
            return type;
        }

        public void setType(AttType type) {
            this.type = type;
        }

        public boolean isPreviewByCosmic() {
            return previewByCosmic;
        }

        public void setPreviewByCosmic(boolean previewByCosmic) {
            this.previewByCosmic = previewByCosmic;
        }
    }
}
