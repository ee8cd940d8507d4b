/*
 * Ways a repo-search node picks its knowledge bases, each with a stored id and a localized name.
 */
package kd.ai.gai.core.enuz.repo;

import kd.bos.dataentity.resource.ResManager;

/**
 * 知识库检索节点选择知识库的方式：选定或动态指定（旧版知识库），元模型知识库，选定或动态指定通用知识库。
 */
public enum SelectRepoTypeEnum {
    SELECT("select", "选择知识库"),
    DYNAMIC("dynamic", "动态知识库"),
    META("meta", "元模型知识库"),
    UNIVERSAL("universal", "通用知识库"),
    DYNAMIC_UNIVERSAL("dynamic_universal", "动态通用知识库");

    private final String id;
    private final String name;

    SelectRepoTypeEnum(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        // The resource key is built from the id, e.g. SelectRepoTypeEnum_dynamic_universal, and
        // the Chinese text is the default.
        return ResManager.loadKDString(name, "SelectRepoTypeEnum_" + id, "ai-gai-core");
    }
}
