/*
 * Exposes the Item type through getItemsClass, so a caller can learn the shape of each outputList
 * element without an instance.
 */
package kd.ai.gai.core.repo.result;

/**
 * 文档知识库的检索结果：召回的分段内容、所属文件和相似度。
 */
public class DocumentRepoResult {
    /**
     * 一条检索结果的结构：知识库节点的输出 outputList 的元素。
     */
    public Class<?> getItemsClass() {
        return Item.class;
    }

    public static class Item {
        private String content;
        private String fileName;
        private Float score;
    }
}
