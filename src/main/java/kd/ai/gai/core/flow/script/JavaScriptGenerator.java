/*
 * Runs code nodes on Nashorn in ES6 or ES5 mode. generateScript puts a prelude before the node
 * code and a call to main after it. executeScript evaluates that text with the context map as
 * bindings and converts the result into plain Java maps, lists and numbers.
 * convertScriptResultToJson then serializes the result with fastjson. Every validation and
 * execution builds a new engine, so script globals never carry over between calls.
 */
package kd.ai.gai.core.flow.script;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import com.alibaba.fastjson.JSON;

import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;

/**
 * JavaScript 代码节点（平台脚本按 ES6，JavaScript 按 ES5），由 Nashorn 执行。节点代码定义
 * main($input)，返回值是节点的输出；console.log 的内容进入 "__log_content"。
 */
public class JavaScriptGenerator implements IScriptGenerator {
    /**
     * Defines console.log to join its arguments with spaces, writing objects as JSON.stringify
     * output, and to add the line to __log_content only when the context supplies it. $input is
     * passed through fastjson's toJSONString and then JSON.parse, so the script gets a native JS
     * object rather than a Java Map; a missing or null input becomes {}.
     */
    private static final String PRELUDE = "var console = {log: function() {"
            + " var parts = []; for (var i = 0; i < arguments.length; i++) {"
            + " var v = arguments[i]; parts.push(typeof v === 'object' ? JSON.stringify(v) : String(v)); }"
            + " if (typeof __log_content !== 'undefined') { __log_content.add(parts.join(' ')); } }};\n"
            + "var $input = JSON.parse(Java.type('com.alibaba.fastjson.JSON').toJSONString("
            + "typeof $input === 'undefined' ? null : $input)) || {};\n";

    private final boolean es6;

    public JavaScriptGenerator(boolean es6) {
        this.es6 = es6;
    }

    /**
     * The class filter lets Java.type reach only com.alibaba.fastjson.JSON, which the prelude
     * needs; every other class lookup is refused.
     */
    private ScriptEngine newEngine() {
        return new NashornScriptEngineFactory().getScriptEngine(
                new String[] {es6 ? "--language=es6" : "--language=es5"},
                Thread.currentThread().getContextClassLoader(),
                className -> "com.alibaba.fastjson.JSON".equals(className));
    }

    @Override
    public String validateSyntax(String code) {
        // Compiling without evaluating reports only syntax errors; null code is checked as an
        // empty script, which compiles.
        try {
            ((Compilable) newEngine()).compile(code == null ? "" : code);
            return null;
        } catch (ScriptException e) {
            return e.getMessage();
        }
    }

    @Override
    public String validateInputParams(Map<String, Object> inputParams) {
        return null;
    }

    @Override
    public String generateScript(CodeAction codeAction, String code) {
        // The trailing expression gives eval its value. The newline and semicolon close the user
        // code first. Without a main function the value is undefined, which toJava turns into
        // null.
        return PRELUDE + code + "\n;typeof main === 'function' ? main($input) : undefined;";
    }

    @Override
    public Object executeScript(String script, Map<String, Object> scriptCtx) throws Exception {
        ScriptEngine engine = newEngine();
        Bindings bindings = engine.createBindings();
        // Context entries such as $input and __log_content become the globals that the prelude
        // reads.
        bindings.putAll(scriptCtx);
        return toJava(engine.eval(script, bindings));
    }

    /**
     * 脚本中的对象成为 Map，数组成为 List（逐层）；undefined 成为 null。
     */
    private static Object toJava(Object value) {
        if (value instanceof ScriptObjectMirror) {
            ScriptObjectMirror mirror = (ScriptObjectMirror) value;
            if (mirror.isArray()) {
                List<Object> list = new ArrayList<>();
                for (Object item : mirror.values()) {
                    list.add(toJava(item));
                }
                return list;
            }
            Map<String, Object> map = new LinkedHashMap<>();
            mirror.forEach((k, v) -> map.put(k, toJava(v)));
            return map;
        }
        if (ScriptObjectMirror.isUndefined(value)) {
            return null;
        }
        // Script numbers arrive as Double, so whole finite values become Long: 3.0 serializes as
        // 3, while 2.5 and NaN stay Double.
        if (value instanceof Double && ((Double) value) == Math.rint((Double) value) && !((Double) value).isInfinite()) {
            return ((Double) value).longValue();
        }
        return value;
    }

    @Override
    public String convertScriptResultToJson(Object result) {
        return result instanceof String ? (String) result : JSON.toJSONString(result);
    }

    @Override
    public String formatException(Exception e) {
        // A ScriptException always yields its message. Other exceptions use the message when one
        // exists and otherwise fall back to toString, so the class name still shows.
        return e instanceof ScriptException || e.getMessage() != null ? e.getMessage() : e.toString();
    }

    @Override
    public List<ParamDefinition> getDefaultOutputParams() {
        return Collections.singletonList(new BasicParamDefinition("output", ParamType.STRING));
    }

    @Override
    public String getDefaultTemplate() {
        return "function main($input) {\n    return {\n        output: JSON.stringify($input)\n    };\n}";
    }
}
