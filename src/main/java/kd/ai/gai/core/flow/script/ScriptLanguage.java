package kd.ai.gai.core.flow.script;

/**
 * 代码节点的脚本语言。
 */
public enum ScriptLanguage {
    JAVASCRIPT("javascript");

    private final String code;

    ScriptLanguage(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
