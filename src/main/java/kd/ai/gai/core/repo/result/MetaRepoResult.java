/*
 * Exposes the Item type through getItemsClass, so a caller can learn each outputList element's
 * shape, including business object number and name.
 */
package kd.ai.gai.core.repo.result;

/**
 * 元模型知识库的检索结果：召回的业务对象（编码、名称）、内容和相似度。
 */
public class MetaRepoResult {
    /**
     * 一条检索结果的结构：知识库节点的输出 outputList 的元素。
     */
    public Class<?> getItemsClass() {
        return Item.class;
    }

    public static class Item {
        private String number;
        private String name;
        private String content;
        private Float score;
    }
}
