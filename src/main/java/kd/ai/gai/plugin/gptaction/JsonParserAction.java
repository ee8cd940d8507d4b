/*
 * Evaluates a JSONPath expression against a JSON text for a GPT action. Both the "json" and "path"
 * parameters must be present. The returned map holds the matched value's string form under
 * "output", or is empty when the path matches nothing.
 */
package kd.ai.gai.plugin.gptaction;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.gpt.IGPTAction;

public class JsonParserAction implements IGPTAction {


    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> param) {
        if (!param.containsKey("json")) {
            throw new IllegalArgumentException(ResManager.loadKDString("json参数不能为空","JsonParserAction_auto_1","ai-gai-plugin"));
        }
        if (!param.containsKey("path")) {
            throw new IllegalArgumentException(ResManager.loadKDString("path参数不能为空","JsonParserAction_auto_2","ai-gai-plugin"));

        }
        String path = param.get("path");
        String json = param.get("json");
        Object rootObject = JSONObject.parse(json);
        Map<String, String> ret = new HashMap<>();
        // Testing the path on the parsed tree first keeps a non-matching path from reaching read.
        // The guards above test only key presence, so a key mapped to null still gets this far.
        if(JSONPath.contains(rootObject,path)){
            ret.put("output",JSONPath.read(json,path).toString());
        }
        return ret;
    }
}
