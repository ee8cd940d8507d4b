/*
 * Parses the result text, collects the extracted fields into an ordered map, then builds the
 * output from bizJsonObj entries, or from the fields alone when bizJsonObj is null.
 */
package kd.ai.gai.core.flow.vision;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.util.StrUtils;

/**
 * 信息抽取（IE）结果的转换：抽取出的字段是结果的 "data"（没有时是结果本身），为 {字段: 值} 或 [{key, value}]；
 * 业务对象中值为某个字段名的项换成该字段的值（没有业务对象时就是抽取出的字段），另带模板编号 templateNumber。
 */
public class IeTransformServiceImpl implements TransformService {
    @Override
    public Map<String, Object> transform(String result, JSONObject bizJsonObj, String templateNumber) {
        // A null result, or text that is not a JSON object such as an array, gives null.
        if (result == null || !StrUtils.isValidJSONObject(result)) {
            return null;
        }
        JSONObject json = JSON.parseObject(result);
        Object data = json.containsKey("data") ? json.get("data") : json;
        Map<String, Object> fields = new LinkedHashMap<>();
        if (data instanceof JSONArray) {
            for (Object item : (JSONArray) data) {
                // Items that are not objects or lack key are skipped; when a key repeats, the
                // later value wins.
                if (item instanceof JSONObject && ((JSONObject) item).containsKey("key")) {
                    fields.put(((JSONObject) item).getString("key"), ((JSONObject) item).get("value"));
                }
            }
        } else if (data instanceof JSONObject) {
            fields.putAll((JSONObject) data);
        }
        // No fields gives null even when bizJsonObj is present.
        if (fields.isEmpty()) {
            return null;
        }
        Map<String, Object> transformed = new LinkedHashMap<>();
        if (bizJsonObj == null) {
            transformed.putAll(fields);
        } else {
            for (Map.Entry<String, Object> entry : bizJsonObj.entrySet()) {
                Object value = entry.getValue();
                // Example: fields {amount: 100} with biz {total: "amount", kind: "invoice"} give
                // total 100, while kind stays "invoice" because no field is named invoice.
                transformed.put(entry.getKey(), value instanceof String && fields.containsKey(value) ? fields.get(value) : value);
            }
        }
        // Put last, so it overwrites any templateNumber key that came from the fields or from biz.
        transformed.put("templateNumber", templateNumber);
        return transformed;
    }
}
