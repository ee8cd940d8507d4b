/*
 * Runs the current code node's code as a test from the flow designer's code editor. After the node
 * is saved and validated, a script generator is chosen by the action's language and kept in a
 * field for executeCode. The test input JSON is matched against the action's declared input
 * parameters to build the script context. Syntax and inputs are then checked, and the script is
 * generated and run. Its result and console log go back to the editor as a codeMirrorChange
 * action. Only a successful run copies the code into the node's property page.
 */
package kd.ai.gai.plugin.flow.event.code;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.script.IScriptGenerator;
import kd.ai.gai.core.flow.script.SafeJavaScriptJSONHandler;
import kd.ai.gai.core.flow.script.ScriptGeneratorFactory;
import kd.ai.gai.plugin.common.CodeEditAction;
import kd.ai.gai.plugin.flow.config.helper.VarParamConverter;
import kd.bos.dataentity.resource.ResManager;

public class ExecuteCodeEditEventHandler extends AbstractCodeFlowEventHandler {

    /**
     * Script context key for the list the running script appends log lines to; getConsoleMessage
     * reads it afterwards.
     */
    private static final String GLOBAL_VAR_LOG_CONTENT = "__log_content";
    /**
     * Script context key for the map from input parameter name to displayed type.
     */
    private static final String GLOBAL_VAR_PARAM_TYPES = "__param_types";
    /**
     * Set on each event before executeCode runs, and used for every validate, generate, run,
     * convert and format step.
     */
    private IScriptGenerator generator;

    @Override
    public void handleEvent(String eventArgs) {
        Optional<CodeAction> codeActionOptional = getAndValidCodeAction();
        if (!codeActionOptional.isPresent()) {
            return;
        }
        generator = ScriptGeneratorFactory.getGenerator(codeActionOptional.get().getLanguage());

        JSONObject requestJson = JSON.parseObject(eventArgs);
        String content = requestJson.getString("content");
        String inputContent = requestJson.getString("inputContent");

        // Parse, syntax, input and runtime failures have already reported themselves, so the code
        // is written back only after a successful run.
        boolean executed = executeCode(content, inputContent, codeActionOptional.get());
        if (!executed) {
            return;
        }
        tryWriteBackToCodeText(content, String.valueOf(getModelService().getCurrentNodeInfo().getNodeId()));
    }

    private boolean executeCode(String content, String inputContent, CodeAction codeAction) {

        JSONObject inputContentJsonObj;
        try {
            // Invalid JSON is reported twice: as an error notification, and as console text with
            // empty output.
            inputContentJsonObj = JSONObject.parseObject(inputContent);
        } catch (Exception e) {
            String errorMessageAboutJson = ResManager.loadKDString("测试的输入参数不符合JSON结构，请修改后重试。",
                    "ExecuteCodeEditEventHandler_1", "ai-gai-plugin");
            getView().showErrorNotification(errorMessageAboutJson);
            sendExecuteCodeResult("", errorMessageAboutJson);
            return false;
        }

        Map<String, Object> inputParams = new HashMap<>(8);
        Map<String, String> paramTypes = new HashMap<>(8);
        Map<String, Object> scriptCtx = new HashMap<>(10);
        // When parsing yields no object, the parameter maps and scriptCtx stay empty. The script
        // then runs without $input, type info or a log list, and the console gets only the error
        // text, if any.
        if (inputContentJsonObj != null) {
            List<ParamDefinition> inputParamDefinitions = codeAction.getParamByGroup(codeAction.getInputParamGroup());
            for (ParamDefinition inputParamDefinition : inputParamDefinitions) {
                String name = inputParamDefinition.getName();

                // 参数类型
                String type = VarParamConverter.convertDisplayedParamType(inputParamDefinition);

                // Only declared parameters are read from the test input, and extra keys are
                // ignored. A declared parameter missing from the input gets no entry but may still
                // get a type.
                if (inputContentJsonObj.containsKey(name)) {
                    // 处理输入参数值
                    Object inputValueObj = inputContentJsonObj.get(name);
                    Object value = SafeJavaScriptJSONHandler.processInputParameter(inputValueObj);
                    inputParams.put(name, value);
                }
                if (type != null && !type.isEmpty()) {
                    paramTypes.put(name, type);
                }
            }

            // 保存输入参数、参数类型及日志容器到脚本上下文
            scriptCtx.putAll(Constant.ENGINE.scriptCtx);
            scriptCtx.put("$input", inputParams);
            scriptCtx.put(GLOBAL_VAR_PARAM_TYPES, paramTypes);
            scriptCtx.put(GLOBAL_VAR_LOG_CONTENT, new ArrayList<Object>(8));
        }

        String outputContent = "";
        String consoleContent = "";
        try {

            // 校验代码语法 - 使用策略模式校验
            Object result = "";
            String validationError = generator.validateSyntax(content);
            if (validationError != null) {
                log.warn("代码语法校验失败: {}", validationError);
                getView().showErrorNotification(ResManager.loadKDString("语法校验失败: %1$s",
                        "CodeFlowConfigPlugin_2025071501", "ai-gai-plugin", validationError));
                consoleContent = validationError;
                // The finally block still runs after this return and after the other early
                // returns, so the editor receives the message set just before.
                return false;
            }

            // 校验输入参数 - 使用策略模式校验
            String validationMessage = generator.validateInputParams(inputParams);
            if (validationMessage != null && !validationMessage.trim().isEmpty()) {
                log.warn("输入参数验证失败: {}", validationMessage);
                getView().showErrorNotification(validationMessage);
                consoleContent = validationMessage;
                return false;
            }

            // 使用策略模式生成脚本
            String script = generator.generateScript(codeAction, content);
            // 使用策略模式执行脚本
            result = generator.executeScript(script, scriptCtx);

            log.info("code eval result: {}", result);
            // 使用策略模式进行结果转换
            outputContent = generator.convertScriptResultToJson(result);
            getView().showSuccessNotification(
                    ResManager.loadKDString("执行成功", "CodeFlowConfigPlugin_2025071502", "ai-gai-plugin"));
            // A successful run shows only the script's log lines, with no error appended.
            consoleContent = getConsoleMessage(scriptCtx, null);
        } catch (Exception e) {
            // 使用策略模式组装异常信息
            String errorMsg = generator.formatException(e);
            log.error("代码执行异常:{}" + errorMsg, e);
            getView().showErrorNotification(errorMsg);
            consoleContent = getConsoleMessage(scriptCtx, errorMsg);
            return false;
        } finally {
            // Every path past JSON parsing sends a result, with empty output unless conversion
            // succeeded.
            sendExecuteCodeResult(outputContent, consoleContent);
        }
        return true;
    }

    /**
     * 绑定控制台内容
     *
     * @param scriptCtx    脚本上下文
     * @param errorMessage 错误消息
     * @return 脚本日志内容，有错误消息时附加在其后
     */
    private String getConsoleMessage(Map<String, Object> scriptCtx, String errorMessage) {
        // Log lines each end with a newline, and an error follows them. For example, logs a and b
        // with error E give "a\nb\nE\n". Error E alone gives "E", and logs alone give "a\nb\n".
        List logContent = (List) scriptCtx.get(GLOBAL_VAR_LOG_CONTENT);
        StringBuilder sprint = new StringBuilder();
        if (logContent != null && !logContent.isEmpty()) {
            for (Object o : logContent) {
                sprint.append(o).append("\n");
            }
        }
        if (errorMessage != null && !errorMessage.isEmpty()) {
            sprint.append(errorMessage);
            if (logContent != null && !logContent.isEmpty()) {
                sprint.append("\n");
            }
        }
        return sprint.toString();
    }

    /**
     * The editor's codemirror component receives outputContent and consoleContent together in one
     * codeMirrorChange action.
     */
    private void sendExecuteCodeResult(String outputContent, String consoleContent) {
        CodeEditAction action = new CodeEditAction("codeMirrorChange");
        Map<String, Object> actionValue = new HashMap<>(3);
        actionValue.put("component", "codemirror");
        Map<String, Object> params = new HashMap<>();
        params.put("outputContent", outputContent);
        params.put("consoleContent", consoleContent);
        actionValue.put("params", params);
        action.setData(actionValue);
        this.getFlowActionService().sendAction(action);
    }
}
