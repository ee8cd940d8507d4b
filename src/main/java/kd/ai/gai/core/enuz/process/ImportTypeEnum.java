/*
 * Process import modes. INCREMENT, stored as "increment", is the only mode defined.
 */
package kd.ai.gai.core.enuz.process;

/**
 * 任务流引入方式：增量（已有的编码忽略）或覆盖（已有的编码被覆盖）。
 */
public enum ImportTypeEnum {
    INCREMENT("increment");

    private final String id;

    ImportTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
