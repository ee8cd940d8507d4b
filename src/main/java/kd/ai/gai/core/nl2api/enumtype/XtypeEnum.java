/*
 * Two directory node kinds, whose getKey gives the strings "entity" and "catalog".
 */
package kd.ai.gai.core.nl2api.enumtype;

/**
 * 实体目录节点类型：实体、目录。
 */
public enum XtypeEnum {
    ENTITY("entity"),
    CATALOG("catalog");

    private final String key;

    XtypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
