/*
 * Turns the condition-branch JSON array into ConditionGroup objects, one per element and in the
 * same order.
 */
package kd.ai.gai.core.flow.condition;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.flow.condition.model.ConditionGroup;
import kd.ai.gai.core.flow.condition.model.ConditionNode;

/**
 * 解析条件分支的 JSON：数组中每个元素是一个条件组 {groupId, label, conditions:[...]}。
 */
public class ConditionParser {
    /**
     * 空或空白的 JSON 得到空列表。
     */
    public static List<ConditionNode> parseArray(String json) {
        List<ConditionNode> list = new ArrayList<>();
        // Null, empty or blank input returns an empty list before fastjson sees it.
        if (json == null || json.trim().isEmpty()) {
            return list;
        }
        // Text that is not a JSON array makes fastjson throw.
        JSONArray array = JSONArray.parseArray(json);
        for (int i = 0; i < array.size(); i++) {
            JSONObject item = array.getJSONObject(i);
            ConditionGroup group = new ConditionGroup();
            group.setGroupId(item.getString("groupId"));
            group.setLabel(item.getString("label"));
            JSONArray conditions = item.getJSONArray("conditions");
            // A group without conditions gets an empty list, so this field is never null after
            // parsing. Conditions stay as raw JSON objects.
            group.setConditions(conditions == null ? new ArrayList<>() : conditions.toJavaList(JSONObject.class));
            list.add(group);
        }
        return list;
    }
}
