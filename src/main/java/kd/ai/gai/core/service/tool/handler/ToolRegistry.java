/*
 * Maps each tool type to the handler that converts its parameter tree into configuration JSON.
 * RESTful APIs, MCP tools and internal system OpenAPIs all share the schema-object form of
 * RestfulApiToolHandler and differ only in the description key. Custom actions use their own
 * handler, which writes the tree as a nested array instead.
 */
package kd.ai.gai.core.service.tool.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.i18n.utils.MLUtils;
import kd.ai.gai.core.service.tool.ApiParamTarget;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 工具类型到处理器
 */
public class ToolRegistry {

    /**
     * A new handler is created on each call. Null, or a type with no case here, returns null, so
     * callers must check the result.
     */
    public static ToolTypeHandler getHandler(ToolConstant.ToolType type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case RESTFUL_API:
                return new RestfulApiToolHandler();
            case MCP_TOOL:
                return new McpToolHandler();
            case INTERNAL_MCP:
                return new OpenApiToolHandler();
            case COSMIC_ACTION:
                return new CosmicActionToolHandler();
            default:
                return null;
        }
    }

    /**
     * MCP 工具：参数说明写在 description
     */
    static class McpToolHandler extends RestfulApiToolHandler {
        @Override
        protected String descKey() {
            return "description";
        }
    }

    /**
     * 自定义操作：参数写成数组 [{paramName, paramType, paramDesc, paramDefault, items, properties}]
     */
    static class CosmicActionToolHandler implements ToolTypeHandler {

        @Override
        public void buildParamJson(DynamicObjectCollection rows, JSONObject json, ApiParamTarget target) {
            // Reuses RestfulApiToolHandler.childRows, so the parent and child linkage rules are
            // the same as for the other tool types.
            json.put(target.getKey(), children(rows, null));
        }

        /**
         * Each level is an array in row order, and every element carries its own paramName.
         */
        private JSONArray children(DynamicObjectCollection rows, DynamicObject parent) {
            JSONArray params = new JSONArray();
            for (DynamicObject row : RestfulApiToolHandler.childRows(rows, parent)) {
                String name = (String) ToolTypeHandler.field(row, "_var_name");
                String type = (String) ToolTypeHandler.field(row, "_var_type");
                if (name == null || name.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("参数名不能为空", "ToolRegistry_0", "ai-gai-core"));
                }
                if (type == null || type.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("请先选择参数类型", "ToolRegistry_1", "ai-gai-core"));
                }
                JSONObject param = new JSONObject(true);
                param.put("paramName", name);
                param.put("paramDesc", MLUtils.getLocaleValue(ToolTypeHandler.field(row, "_var_desc")));
                param.put("paramDefault", ToolTypeHandler.field(row, "_var_default"));
                // Children are built before the type is inspected, so both branches get a
                // properties array. It is empty for leaf parameters.
                JSONArray properties = children(rows, row);
                // For "array<T>", T is kept as written (no float-to-number mapping). The children
                // describe the items rather than the parameter itself.
                if (type.startsWith("array<")) {
                    JSONObject items = new JSONObject(true);
                    items.put("paramType", type.substring(6, type.length() - 1));
                    items.put("properties", properties);
                    param.put("paramType", "array");
                    param.put("items", items);
                } else {
                    param.put("paramType", type);
                    param.put("properties", properties);
                }
                params.add(param);
            }
            return params;
        }
    }
}
