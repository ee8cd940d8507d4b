/*
 * Runs a configured business action by reflection. The class named in config is instantiated
 * through its no-argument constructor and must implement IGPTAction. Configuration parameters and
 * input values are merged into one string map and passed with the action name, and the returned
 * map is filtered down to the declared output parameters.
 */
package kd.ai.gai.core.service.agent;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.gpt.IGPTAction;

/**
 * 自定义操作：按配置的类名（serviceName）创建业务动作，以动作名（action）与入参调用
 */
public class CosmicActionService {

    /**
     * 调用动作；入参值为文本，配置参数（configParams 的 paramName/paramValue）一并传入。结果只保留 outputParams 中的参数（为空时全部保留）
     */
    public static BaseResult call(JSONObject config, JSONObject inputParams, JSONArray outputParams, JSONArray configParams,
            Object context, long agentId, long processId) {
        IGPTAction action;
        try {
            // A missing or uninstantiable class and a class that does not implement IGPTAction
            // both end in the same business exception.
            action = (IGPTAction) Class.forName(config.getString("serviceName")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDBizException(ResManager.loadKDString("类名不存在/不正确，请确认。", "CosmicActionService_0", "ai-gai-core"));
        }
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; configParams != null && i < configParams.size(); i++) {
            params.put(configParams.getJSONObject(i).getString("paramName"), configParams.getJSONObject(i).getString("paramValue"));
        }
        // Inputs are added after the configuration parameters, so an input with the same name
        // replaces the configured value.
        for (String key : inputParams.keySet()) {
            params.put(key, inputParams.getString(key));
        }
        Map<String, String> result = action.invokeAction(config.getString("action"), params);
        // The ordered JSON object keeps result entries in the iteration order of the map the
        // action returned.
        JSONObject data = new JSONObject(true);
        for (Map.Entry<String, String> entry : result.entrySet()) {
            // With no output list, every result entry is kept; otherwise an entry is kept only if
            // its key equals some paramName, so outputs [a] keep a and drop b.
            boolean wanted = outputParams == null || outputParams.isEmpty();
            for (int i = 0; !wanted && i < outputParams.size(); i++) {
                wanted = entry.getKey().equals(outputParams.getJSONObject(i).getString("paramName"));
            }
            if (wanted) {
                data.put(entry.getKey(), entry.getValue());
            }
        }
        return BaseResult.success(data);
    }
}
