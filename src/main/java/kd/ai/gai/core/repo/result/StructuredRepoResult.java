/*
 * Exposes the Item type through getItemsClass, so a caller can learn the shape of each outputList
 * element.
 */
package kd.ai.gai.core.repo.result;

/**
 * 结构化知识库的检索结果：召回的数据行和相似度。
 */
public class StructuredRepoResult {
    /**
     * 一条检索结果的结构：知识库节点的输出 outputList 的元素。
     */
    public Class<?> getItemsClass() {
        return Item.class;
    }

    public static class Item {
        private String content;
        private Float score;
    }
}
