/*
 * Knowledge-base types, each with a code and a localized name.
 */
package kd.ai.gai.core.enuz;

import kd.bos.dataentity.resource.ResManager;

/**
 * 知识库类型：编码与名称。
 */
public enum RepoTypeEnum {
    QA("qa", "问答知识库");

    private final String type;
    private final String name;

    RepoTypeEnum(String type, String name) {
        this.type = type;
        this.name = name;
    }

    /**
     * 编码对应的名称，未知编码为空串。
     */
    public static String getName(String type) {
        for (RepoTypeEnum value : values()) {
            // The match ignores case, so "QA" and "qa" both find QA. A null code matches nothing
            // and falls through to the empty string.
            if (value.type.equalsIgnoreCase(type)) {
                return ResManager.loadKDString(value.name, "RepoTypeEnum_" + value.type, "ai-gai-core");
            }
        }
        return "";
    }
}
