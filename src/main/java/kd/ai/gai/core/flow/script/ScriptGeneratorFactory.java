/*
 * Both languages get a JavaScriptGenerator; only PLATFORM_SCRIPT, which null or unknown codes also
 * map to, enables ES6.
 */
package kd.ai.gai.core.flow.script;

/**
 * 按脚本语言取脚本生成器。
 */
public class ScriptGeneratorFactory {
    public static IScriptGenerator getGenerator(String languageCode) {
        return getGenerator(ScriptLanguage.fromCode(languageCode));
    }

    public static IScriptGenerator getGenerator(ScriptLanguage language) {
        return new JavaScriptGenerator(language == ScriptLanguage.PLATFORM_SCRIPT);
    }
}
