/*
 * Keeps the recommended-question node out of the canvas and puts it into flow JSON at run time.
 * insertRecommendNode edits the JSON text of event arguments, and removeRecommendNode strips the
 * node from a parsed Flow. Both recognise the node by its type, so an earlier copy is dropped
 * before a new one is appended.
 */
package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.RecommendAction;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.ProcessNodeType;

/**
 * 推荐问题节点在流程中的加入与移除。
 */
public class RecommendNodeUtil {
    /**
     * Compared against the JSON "type" through getString, so a numeric type and a string type with
     * the same value both match.
     */
    private static final String RECOMMEND_TYPE = String.valueOf(ProcessNodeType.RecommendQuestion.getValue());

    /**
     * 推荐问题节点不在画布上，它的 id 取负数，不与画布上的节点（开始节点为 0）重复。
     */
    private static final int RECOMMEND_NODE_ID = -2;

    /**
     * 事件参数是流程 JSON（带 "actions"）时，以 recommendAction 替换其中的推荐问题节点；其余参数原样返回。
     */
    public static String insertRecommendNode(String eventArgs, RecommendAction recommendAction) {
        if (eventArgs == null || !eventArgs.trim().startsWith("{")) {
            return eventArgs;
        }
        JSONObject json;
        try {
            json = JSON.parseObject(eventArgs);
        } catch (RuntimeException e) {
            return eventArgs;
        }
        JSONArray actions = json.getJSONArray("actions");
        if (actions == null) {
            return eventArgs;
        }
        // Every existing recommend node is dropped first, so repeated calls replace the node
        // instead of stacking it; entries that are not objects are kept.
        actions.removeIf(action -> action instanceof JSONObject && RECOMMEND_TYPE.equals(((JSONObject) action).getString("type")));
        // This changes the caller's action, because its id is overwritten with the fixed negative
        // id.
        recommendAction.setId(RECOMMEND_NODE_ID);
        actions.add(JSON.parseObject(JsonUtil.actionToJson(recommendAction)));
        return JsonUtil.toJson(json);
    }

    public static void removeRecommendNode(Flow flow) {
        if (flow != null) {
            // Nodes match either by class or by node type, so a recommend node parsed as a plain
            // Node is also removed.
            flow.getActions().removeIf(action -> action instanceof RecommendAction || RECOMMEND_TYPE.equals(((Node) action).getType()));
        }
    }
}
