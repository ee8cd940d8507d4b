/*
 * Holds the script language and code as strings plus a flag for parsing JSON output; nothing here
 * runs or checks the code, it only keeps the settings.
 */
package kd.ai.gai.core.engine.flow;

/**
 * 代码节点：脚本语言，代码，是否由平台解析输出的 JSON。
 */
public class CodeAction extends Action {
    private String language;
    private String code;
    private boolean enableParseJson;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isEnableParseJson() {
        return enableParseJson;
    }

    public void setEnableParseJson(boolean enableParseJson) {
        this.enableParseJson = enableParseJson;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
