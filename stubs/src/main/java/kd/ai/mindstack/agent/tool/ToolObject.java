// Stand-in for the maker's agent toolkit: a tool an agent may call, found by its number among the
// platform's tools (gai_tool), with its function schema.
package kd.ai.mindstack.agent.tool;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ToolObject {
    private final ToolSpec toolSpec;

    private ToolObject(ToolSpec toolSpec) {
        this.toolSpec = toolSpec;
    }

    public static List<ToolObject> find(List<String> identifiers) {
        List<ToolObject> tools = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("gai_tool", "number,name,description",
                new QFilter[]{new QFilter("number", "in", identifiers)})) {
            tools.add(new ToolObject(new ToolSpec(row.getString("number"), row.getString("description"))));
        }
        return tools;
    }

    public ToolSpec getToolSpec() {
        return toolSpec;
    }

    public static class ToolSpec {
        private final String name;
        private final String description;

        ToolSpec(String name, String description) {
            this.name = name;
            this.description = description;
        }

        /** {"type":"function","function":{"name","description","parameters"}} */
        public String genFunctionSchema() {
            JSONObject function = new JSONObject(true);
            function.put("name", name);
            function.put("description", description);
            function.put("parameters", new JSONObject());
            JSONObject schema = new JSONObject(true);
            schema.put("type", "function");
            schema.put("function", function);
            return schema.toJSONString();
        }
    }
}
