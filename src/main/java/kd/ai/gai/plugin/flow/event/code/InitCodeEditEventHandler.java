/*
 * Opens the code editor for the current code node. It fetches the node's code action and reads two
 * optional flags from the request. It packs the code, input parameters and language into a
 * CodeEditorConfig, shows the editor panel titled with the language's display name, and sends one
 * codeEditInit action that describes a codemirror component. The flags only shape that payload:
 * isPlatformScript turns off ES5 mode and the parse-to-output terminal option, and isRunway sets
 * the terminal to 100 percent height instead of 30.
 */
package kd.ai.gai.plugin.flow.event.code;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.flow.script.ScriptLanguage;
import kd.ai.gai.plugin.common.CodeEditAction;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.services.FlowActionService;

import org.apache.commons.lang3.StringUtils;

/**
 * 初始化代码编辑事件处理器
 */
public class InitCodeEditEventHandler extends AbstractCodeFlowEventHandler {

    @Override
    public void handleEvent(String eventArgs) {
        // When no code action comes back, the handler returns without showing the editor or
        // sending any action.
        Optional<CodeAction> codeActionOptional = getAndValidCodeAction();
        if (!codeActionOptional.isPresent()) {
            return;
        }
        CodeAction codeAction = codeActionOptional.get();
        // 当前编辑器是否是平台脚本，如果是的话，则不会出现解析到输出功能
        boolean isPlatformScript = false;
        // Both flags default to false when their key is absent from the request (or it is empty).
        JSONObject requestJson = StringUtils.isBlank(eventArgs) ? new JSONObject() : JSON.parseObject(eventArgs);
        if (requestJson.containsKey("isPlatformScript")) {
            isPlatformScript = requestJson.getBoolean("isPlatformScript");
        }
        // 是否是Runway模式，是的话控制台占满高度
        boolean isRunway = false;
        if (requestJson.containsKey("isRunway")) {
            isRunway = requestJson.getBoolean("isRunway");
        }

        // The stored language code is resolved once inside the config, so the editor language and
        // the panel title come from the same ScriptLanguage value.
        CodeEditorConfig codeEditorConfig = new CodeEditorConfig(codeAction.getCode(), getInputParams(codeAction),
                codeAction.getLanguage());
        getViewService().showCodeEditFlex(codeEditorConfig.getCodeEditTitle());

        CodeEditAction action = new CodeEditAction("codeEditInit");
        Map<String, Object> actionValue = buildCodeEditorActionValue(codeEditorConfig, isPlatformScript, isRunway);
        action.setData(actionValue);
        FlowEditingContext.get().getService(FlowActionService.class).sendActionList(
                Collections.singletonList(action));
    }

    /**
     * Builds a two-key map: component names the client widget, and params holds the editor
     * settings, including the toolbar and terminal sub-maps.
     */
    private Map<String, Object> buildCodeEditorActionValue(CodeEditorConfig config, boolean isPlatformScript,
            boolean isRunway) {
        Map<String, Object> actionValue = new HashMap<>(3);
        actionValue.put("component", "codemirror");
        Map<String, Object> params = new HashMap<>();
        params.put("cacheScopeKey", String.valueOf(getModelService().getCurrentNodeInfo().getNodeId()));
        params.put("content", config.getContent());
        params.put("editable", true);
        params.put("theme", "vscode");
        params.put("language", config.getLanguage());
        params.put("showTerminal", true);
        params.put("inputContent", config.getInputContent());
        params.put("outputContent", config.getOutputContent());
        params.put("consoleContent", config.getOutputContent());
        // For example, isRunway true sends 100 and isRunway false sends 30.
        params.put("terminalHeightPercentage", isRunway ? 100 : 30);
        
        // 配置项，使用Es5或者ES6
        params.put("ES5Mode", !isPlatformScript);
        // 不显示工具栏
        params.put("showToolbar", false);
        // 禁止使用浏览器的api
        params.put("forbidBrowserApiMode", true);
        params.put("showToolbarConfig", buildShowToolbarConfig());
        params.put("showTerminalConfig", buildShowTerminalConfig(isPlatformScript));
        actionValue.put("params", params);
        return actionValue;
    }

    /**
     * Builds a fixed toolbar description that takes no input. It switches on the language, theme,
     * execute, expand and ES5 controls and offers two language options, tsx and python, each with
     * a one-line default snippet. Every call returns new maps with the same content.
     */
    private Map<String, Object> buildShowToolbarConfig() {
        Map<String, Object> showToolbarConfig = new HashMap<>();
        showToolbarConfig.put("showLanguageSelect", true);
        showToolbarConfig.put("showThemeSelect", true);
        showToolbarConfig.put("showExecuteButton", true);
        showToolbarConfig.put("showExpandButton", true);
        showToolbarConfig.put("showES5Switch", true);
        List<Map<String, Object>> languageSelectOptions = new ArrayList<>();
        Map<String, Object> tsxOption = new HashMap<>();
        tsxOption.put("language", "tsx");
        tsxOption.put("defaultContent", "console.log(1)");
        languageSelectOptions.add(tsxOption);
        Map<String, Object> pythonOption = new HashMap<>();
        pythonOption.put("language", "python");
        pythonOption.put("defaultContent", "print(1)");
        languageSelectOptions.add(pythonOption);
        showToolbarConfig.put("languageSelectOptions", languageSelectOptions);
        return showToolbarConfig;
    }

    /**
     * Returns a one-key map, so the parse-to-output option follows the same isPlatformScript flag
     * as ES5Mode.
     */
    private Map<String, Object> buildShowTerminalConfig(boolean isPlatformScript) {
        Map<String, Object> showTerminalConfig = new HashMap<>();
        showTerminalConfig.put("showParseToOutput", !isPlatformScript);
        return showTerminalConfig;
    }

    /**
     * Value holder for the editor payload. The content fields start as empty strings, and the
     * constructor sets only content, inputContent, language and title, so outputContent and
     * consoleContent stay empty unless a setter is called.
     */
    public static class CodeEditorConfig {

        // 代码内容
        private String content = "";
        // 输入内容
        private String inputContent = "";
        // 输出内容
        private String outputContent = "";

        private String consoleContent = "";
        // 脚本语言
        private String language;
        // 代码标题
        private String codeEditTitle;

        /**
         * ScriptLanguage.fromCode turns the stored code into the editor language name and the
         * panel title. Content and input are stored as given, so a null argument replaces the
         * empty-string default.
         */
        public CodeEditorConfig(String content, String inputContent, String language) {
            this.content = content;
            this.inputContent = inputContent;
            ScriptLanguage scriptLanguage = ScriptLanguage.fromCode(language);
            this.language = scriptLanguage.getLanguage();
            this.codeEditTitle = scriptLanguage.getDisplayName();
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getInputContent() {
            return inputContent;
        }

        public void setInputContent(String inputContent) {
            this.inputContent = inputContent;
        }

        public String getOutputContent() {
            return outputContent;
        }

        public void setOutputContent(String outputContent) {
            this.outputContent = outputContent;
        }

        public String getLanguage() {
            return language;
        }

        public void setLanguage(String language) {
            this.language = language;
        }

        public String getCodeEditTitle() {
            return codeEditTitle;
        }

        public void setCodeEditTitle(String codeEditTitle) {
            this.codeEditTitle = codeEditTitle;
        }

        public String getConsoleContent() {
            return consoleContent;
        }

        public void setConsoleContent(String consoleContent) {
            this.consoleContent = consoleContent;
        }
    }

}
