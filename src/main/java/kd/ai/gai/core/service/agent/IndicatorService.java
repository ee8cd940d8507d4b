/*
 * Evaluates an indicator's stored JavaScript with a fresh Nashorn engine on each call and returns
 * the result together with the indicator's number and name. The filter text and session id are
 * bound as script variables before the script runs. The script's value is passed through
 * JSON.stringify and then fastjson parsing, so Java receives plain maps, lists and values.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import kd.ai.gai.core.aicreator.dto.IndicatorResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 指标（gai_agent_indicator）：以 JavaScript 写的取数脚本，按过滤条件算出指标值。
 */
public class IndicatorService {
    private static final String ENTITY = "gai_agent_indicator";

    /**
     * 运行指标脚本：脚本中 filter 为过滤条件（JSON 已解析），chatSessionId 为会话；脚本最后一个表达式的值即指标值
     */
    public static IndicatorResult queryIndicator(Long indicatorId, Map<String, String> params) throws ScriptException {
        DynamicObject indicator = BusinessDataServiceHelper.loadSingle(indicatorId, ENTITY);
        if (indicator == null) {
            throw new KDBizException("指标不存在：" + indicatorId);
        }
        ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
        Bindings bindings = engine.createBindings();
        bindings.put("filterText", params.get("filter"));
        bindings.put("chatSessionId", params.get("chatSessionId"));
        // Malformed filter text makes JSON.parse throw a script error before the indicator script
        // runs.
        engine.eval("var filter = JSON.parse(filterText);", bindings);
        bindings.put("result", engine.eval(indicator.getString("script_tag"), bindings));
        // An undefined script value is replaced by null so that stringify yields the text "null",
        // because undefined would not come back as a String.
        String value = (String) engine.eval("JSON.stringify(result === undefined ? null : result)", bindings);
        IndicatorResult result = new IndicatorResult();
        result.setIndicatorId(indicatorId);
        result.setNumber(indicator.getString("number"));
        result.setName(indicator.getString("name"));
        result.setValue(JSON.parse(value));
        return result;
    }
}
