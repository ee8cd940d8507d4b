/*
 * Exposes the Item type through getItemsClass, so a caller can learn each outputList element's
 * shape, including the repository code and title.
 */
package kd.ai.gai.core.repo.result;

/**
 * 通用知识库的检索结果：召回的内容、所属知识库、标题和相似度。
 */
public class UniversalRepoResult {
    /**
     * 一条检索结果的结构：知识库节点的输出 outputList 的元素。
     */
    public Class<?> getItemsClass() {
        return Item.class;
    }

    public static class Item {
        private String content;
        private String repoNumber;
        private String title;
        private Float score;
    }
}
