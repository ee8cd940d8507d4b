/*
 * Declares the contract each tool type's handler fulfils, which is writing a parameter tree into a
 * configuration object. field lets one handler read rows from different pages whose field names
 * share only a suffix.
 */
package kd.ai.gai.core.service.tool.handler;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.service.tool.ApiParamTarget;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 一种工具类型的处理：把参数树的行写成配置中的入参或出参
 */
public interface ToolTypeHandler {

    /**
     * 参数树（行有 id、pid）写入 json 的 inputParams 或 outputParams；行不合规时抛 KDBizException
     */
    void buildParamJson(DynamicObjectCollection rows, JSONObject json, ApiParamTarget target);

    /**
     * 行中以 suffix 结尾的字段的值（参数树各页面的字段名前缀不同：api_in_var_name、input_var_name ...）
     */
    static Object field(DynamicObject row, String suffix) {
        // Returns the value of the first property, in the row type's property order, whose name
        // ends with the suffix. It returns null when no property matches, which callers treat the
        // same as an empty value.
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            if (p.getName().endsWith(suffix)) {
                return row.get(p);
            }
        }
        return null;
    }
}
