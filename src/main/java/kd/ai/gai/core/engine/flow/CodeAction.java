package kd.ai.gai.core.engine.flow;

/**
 * 代码节点：脚本语言。
 */
public class CodeAction extends Action {
    private String language;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
