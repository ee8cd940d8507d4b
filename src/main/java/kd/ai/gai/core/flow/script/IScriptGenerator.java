/*
 * Steps a code node goes through for one script language: validate the code and inputs, wrap the
 * code into a script, evaluate it with a context map, and render the result as JSON.
 */
package kd.ai.gai.core.flow.script;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.flow.param.define.ParamDefinition;

/**
 * 一种脚本语言的代码节点执行：校验语法和入参，把节点代码生成可执行的脚本，执行并把结果转成 JSON。
 * 执行上下文中 "$input" 是入参，"__log_content" 收集脚本的控制台输出。
 */
public interface IScriptGenerator {
    /**
     * 语法错误的说明；没有错误时为 null。
     */
    String validateSyntax(String code);

    /**
     * 入参不合要求时的说明；合要求时为 null 或空。
     */
    String validateInputParams(Map<String, Object> inputParams);

    /**
     * The returned text is what executeScript expects as its script argument, so the two must come
     * from the same generator.
     */
    String generateScript(CodeAction codeAction, String code);

    Object executeScript(String script, Map<String, Object> scriptCtx) throws Exception;

    String convertScriptResultToJson(Object result);

    /**
     * 执行异常给用户看的说明。
     */
    String formatException(Exception e);

    /**
     * 新代码节点的默认输出参数。
     */
    List<ParamDefinition> getDefaultOutputParams();

    /**
     * 新代码节点的默认代码。
     */
    String getDefaultTemplate();
}
