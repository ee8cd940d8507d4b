/*
 * Checks that every parameter referenced by a condition node's rows still resolves, reading the
 * condition groups from the node's JSON. validateInRefrenceParams parses the JSON array of groups,
 * and validateConditionGroup walks each group's conditions. For each condition it validates the
 * left-hand parameter and, for non-constant comparisons, the expected-value parameter too.
 * validateParam splits a full path into node id and output name, then maps the inherited
 * validateRefrenceParam status to a localized message naming the group label. Messages from all
 * groups are concatenated in order.
 */
package kd.ai.gai.plugin.flow.refrence;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

import kd.ai.gai.core.engine.flow.ConditionAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.helper.ParamPathHelper;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 条件节点参数支持
 */
public class ConditionNodeRefrence extends AbstractNodeRefrence {

    @Override
    public String validateInRefrenceParams() {
        // A node that is not a ConditionAction, or one with blank condition JSON, passes with an
        // empty message.
        Node node = getNode();
        if (!(node instanceof ConditionAction))
            return "";
        ConditionAction action = (ConditionAction) node;
        String conditionRowJson = action.getConditionRowJson();
        if (StringUtils.isBlank(conditionRowJson))
            return "";
        StringBuilder validateMsg = new StringBuilder();
        JSONArray conditionArray = JSONArray.parseArray(conditionRowJson);
        for (int i = 0; i < conditionArray.size(); i++) {
            JSONObject conditionGroup = conditionArray.getJSONObject(i);
            validateConditionGroup(conditionGroup, validateMsg);
        }
        return validateMsg.toString();
    }

    private void validateConditionGroup(JSONObject conditionGroup, StringBuilder validateMsg) {
        String label = conditionGroup.getString("label");
        JSONArray conditionArray = conditionGroup.getJSONArray("conditions");
        // Holds names already reported in this group. Only names that produced a message are
        // added, so a failing name is reported once per group. For example, two conditions on the
        // same missing parameter yield one message. Names that passed are checked again.
        Set<String> validatedParamNames = new HashSet<>(16);
        for (int i = 0; i < conditionArray.size(); i++) {
            JSONObject condition = conditionArray.getJSONObject(i);
            String paramName = condition.getString("paramName");
            // If the left-hand name was already reported, the whole condition is skipped,
            // including its comparison side.
            if (!validatedParamNames.contains(paramName)) {
                String paramPath = condition.getString("paramPath");
                // 校验参数是否存在
                String paramValidateMsg = validateParam(label, paramPath, paramName);
                if(StringUtils.isNotBlank(paramValidateMsg)) {
                    validateMsg.append(paramValidateMsg).append("\n");
                    validatedParamNames.add(paramName);
                }
                // The comparison side refers to another parameter only when the value is not a
                // constant, so only then is expectedPath validated.
                Boolean isConst = condition.getBoolean("constValue");
                if (!isConst) {
                    String expectedParamName = condition.getString("expectedName");
                    if (!validatedParamNames.contains(expectedParamName)) {
                        // 校验比较值引用的参数
                        String expectedPath = condition.getString("expectedPath");
                        paramValidateMsg = validateParam(label, expectedPath, expectedParamName);
                        if(StringUtils.isNotBlank(paramValidateMsg)) {
                            validateMsg.append(paramValidateMsg).append("\n");
                            validatedParamNames.add(expectedParamName);
                        }
                    }
                }
            }
        }
    }

    private String validateParam(String groupName, String paramPath, String paramName) {
        NodeParamPath nodeParamPath = ParamPathHelper.parseFullPath(paramPath);
        // The node id in the parsed path is read with Integer.parseInt. A PASS status produces an
        // empty string, and unlike the base class no property-path check is done here.
        RefrenceParamValidateResult result = validateRefrenceParam(Integer.parseInt(nodeParamPath.getNodeId()), nodeParamPath.getOutputParamName());
        StringBuilder validateMsg = new StringBuilder();
        switch (result.getStatus()) {
            case NODE_NOTEXISTS:
                // Messages name the condition group's label and the parameter name stored in the
                // condition JSON, not the resolved display name.
                validateMsg.append(String.format(ResManager.loadKDString("条件组(%1$s)的来源(%2$s)对应的节点已被删除。",
                        "ConditionNodeRefrence_0", "ai-gai-plugin"), groupName, paramName)).append("\n");
                break;
            case PARAM_NOTEXISTS:
                validateMsg.append(String.format(ResManager.loadKDString("条件组(%1$s)的来源(%2$s)不存在。",
                        "ConditionNodeRefrence_1", "ai-gai-plugin"), groupName, paramName)).append("\n");
                break;
            case NODE_NOTPARENT:
                validateMsg.append(String.format(ResManager.loadKDString("条件组(%1$s)的来源(%2$s)对应的节点不是父节点。",
                        "ConditionNodeRefrence_2", "ai-gai-plugin"), groupName, paramName)).append("\n");
                break;
        }
        return validateMsg.toString();
    }
}
