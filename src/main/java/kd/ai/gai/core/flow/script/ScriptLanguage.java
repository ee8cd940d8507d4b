/*
 * Maps the stored language codes to constants. Both constants share the editor language
 * "javascript" and differ only in code and display name.
 */
package kd.ai.gai.core.flow.script;

/**
 * 代码节点的脚本语言：编码（保存在节点中），编辑器中的语言，显示名称。
 */
public enum ScriptLanguage {
    JAVASCRIPT("javascript", "javascript", "JavaScript"),
    PLATFORM_SCRIPT("platformscript", "javascript", "平台脚本");

    private final String code;
    private final String language;
    private final String displayName;

    ScriptLanguage(String code, String language, String displayName) {
        this.code = code;
        this.language = language;
        this.displayName = displayName;
    }

    public String getCode() {
        return code;
    }

    public String getLanguage() {
        return language;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * 编码对应的语言；没有编码或不认识的编码是平台脚本。
     */
    public static ScriptLanguage fromCode(String code) {
        for (ScriptLanguage language : values()) {
            // Because the comparison starts from the constant, a null code matches nothing and
            // falls through to PLATFORM_SCRIPT. Matching is case-sensitive, so "JavaScript" also
            // becomes PLATFORM_SCRIPT.
            if (language.code.equals(code)) {
                return language;
            }
        }
        return PLATFORM_SCRIPT;
    }

    /**
     * 已有脚本生成器的语言。
     */
    public static ScriptLanguage[] getImplementedLanguages() {
        // Every constant is returned, because the factory gives each one a generator.
        return values();
    }
}
