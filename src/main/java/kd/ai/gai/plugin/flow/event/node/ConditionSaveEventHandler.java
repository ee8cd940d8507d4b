/*
 * Reacts to the front end's condition-save event, whose JSON carries the condition list in "param"
 * and a "validatePassed" flag, and does nothing while no node property view is open. When
 * validation passed, it first compares the new conditions with those still stored in
 * condition_tag. It then sends the flow front end a "modifyConditionNode" action naming the
 * deleted output indices and the index moves. Only afterwards are the new values written into the
 * form fields, because writing condition_tag first would make the old and new lists equal and no
 * change would be computed. The temporary fields and validatestatus are written on every call, and
 * the node property view is then pushed through the current request view.
 */
package kd.ai.gai.plugin.flow.event.node;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.flow.condition.ConditionParser;
import kd.ai.gai.core.flow.condition.model.ConditionGroup;
import kd.ai.gai.core.flow.condition.model.ConditionNode;
import kd.ai.gai.core.flow.condition.model.ConditionTransferChange;
import kd.ai.gai.plugin.common.CustomControlAction;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.event.IEventHandler;
import kd.ai.gai.plugin.flow.services.FlowActionService;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.ai.gai.plugin.flow.services.ViewService;
import kd.bos.form.IFormView;

/**
 * 条件配置
 *
 *
 */
public class ConditionSaveEventHandler implements IEventHandler {

    /**
     * condition and condition_tag hold the last condition JSON that passed validation, and
     * condition_tag is where the old list is read from when index changes are computed.
     */
    private static final String KEY_CONDITION = "condition";
    private static final String KEY_CONDITION_TAG = "condition_tag";
    // 临时存储条件json
    private static final String KEY_TEMP_CONDITION = "tempcondition";
    /**
     * The temporary pair receives every submitted JSON, whether or not it passed validation.
     */
    private static final String KEY_TEMP_CONDITION_TAG = "tempcondition_tag";

    @Override
    public void handleEvent(String eventArgs) {
        JSONObject eventJson = JSONObject.parseObject(eventArgs);
        String conditionJson = eventJson.getString("param");
        Boolean validatePassed = eventJson.getBoolean("validatePassed");
        // 更新节点内容
        ViewService viewService = FlowEditingContext.get().getService(ViewService.class);
        if (viewService.getNodePropertyView() == null) {
            return;
        }
        // 发送流程事件
        if (validatePassed) {
            sendUpdateFlowConditionNodeEvent(viewService, conditionJson);
        }
        // 更新控制属性值
        updateConditionField(viewService, conditionJson, validatePassed);
    }

    private void updateConditionField(ViewService viewService, String conditionJson, boolean validatePassed) {
        IFormView nodePropertyView = viewService.getNodePropertyView();
        // Only validated JSON overwrites the committed fields, so a failed submission leaves them
        // at the previous valid value.
        if (validatePassed) {
            // 更新字段
            nodePropertyView.getModel().setValue(KEY_CONDITION_TAG, conditionJson);
            nodePropertyView.getModel().setValue(KEY_CONDITION, conditionJson);
        }
        nodePropertyView.getModel().setValue(KEY_TEMP_CONDITION, conditionJson);
        nodePropertyView.getModel().setValue(KEY_TEMP_CONDITION_TAG, conditionJson);
        // 校验标志
        nodePropertyView.getModel().setValue("validatestatus", validatePassed);

        // 发送消息
        IFormView currentRequestView = viewService.getCurrentRequestView();
        currentRequestView.sendFormAction(nodePropertyView);
    }

    // 发送更新流程条件节点消息
    private void sendUpdateFlowConditionNodeEvent(ViewService viewService, String conditionJson) {
        IFormView nodePropertyView = viewService.getNodePropertyView();
        String oldConditionJson = (String) nodePropertyView.getModel().getValue(KEY_CONDITION_TAG);

        // 计算条件变更
        ConditionTransferChange change = calcTransferChange(conditionJson, oldConditionJson);

        // 发送节点消息
        CustomControlAction action = new CustomControlAction("modifyConditionNode");
        Map<String, Object> actionValue = new HashMap<>(4);
        actionValue.put("nodeId", FlowEditingContext.get()
                .getService(ModelService.class).getCurrentNodeInfo().getNodeId());
        actionValue.put("conditionJson", conditionJson);
        actionValue.put("deletedOutputIndices", change.getDeletedOutputIndices());
        actionValue.put("indexRemapping", change.getIndexRemapping());
        action.setValue(actionValue);
        FlowEditingContext.get().getService(FlowActionService.class).sendAction(action);
    }

    /**
     * 计算节点条件变更（JSON字符串版本）
     *
     * @param newConditionJson 新条件的JSON字符串
     * @param oldConditionJson 旧条件的JSON字符串
     * @return 条件转接变更信息
     */
    ConditionTransferChange calcTransferChange(String newConditionJson, String oldConditionJson) {
        // 初始化返回结果
        ConditionTransferChange change = new ConditionTransferChange();

        // 解析条件数组
        List<ConditionNode> newList = ConditionParser.parseArray(newConditionJson);
        // Both parsed lists are cast element by element to ConditionGroup below, so they must hold
        // only groups.
        List<ConditionNode> oldList = ConditionParser.parseArray(oldConditionJson);

        // 处理旧条件为空的情况
        if (oldList.isEmpty()) {
            // With no old conditions there is nothing to match or delete, so only the else output
            // is considered.
            return calcTransferChangeFromEmpty(newList);
        }

        // 建立旧组ID到索引的映射
        Map<String, Integer> oldGroupIndexMap = new HashMap<>(oldList.size());
        for (int i = 0; i < oldList.size(); i++) {
            // If two old groups share an id, the later index overwrites the earlier one in this
            // map.
            oldGroupIndexMap.put(((ConditionGroup) oldList.get(i)).getGroupId(), i);
        }

        // 分析新旧条件的变更
        Set<Integer> survivedOldIndices = new HashSet<>();
        Map<Integer, Integer> indexRemapping = new HashMap<>();

        // 遍历新条件,找出保留的条件及其索引变化
        for (int newIdx = 0; newIdx < newList.size(); newIdx++) {
            // Each group owns the output at its position, and groups are matched across the lists
            // by group id. A surviving group gets an old-to-new entry only if its position
            // changed, and an old index that no new group claims is reported as deleted.
            String groupId = ((ConditionGroup) newList.get(newIdx)).getGroupId();
            Integer oldIdx = oldGroupIndexMap.get(groupId);

            if (oldIdx != null) {
                survivedOldIndices.add(oldIdx);
                if (!oldIdx.equals(newIdx)) {
                    indexRemapping.put(oldIdx, newIdx);
                }
            }
        }

        // 收集被删除的索引
        List<Integer> deletedIndices = new ArrayList<>();
        for (int i = 0; i < oldList.size(); i++) {
            if (!survivedOldIndices.contains(i)) {
                deletedIndices.add(i);
            }
        }

        // 处理else索引的特殊情况
        int oldElseIndex = oldList.size();
        // The else output sits just after the last group, at index list size, so it moves whenever
        // the list length changes. Example: old [A,B,C] and new [C,A] give deletions [1] and
        // remapping {0→1, 2→0, 3→2}, the last entry being else moving from 3 to 2.
        int newElseIndex = newList.size();
        if (oldElseIndex != newElseIndex) {
            indexRemapping.put(oldElseIndex, newElseIndex);
        }

        // 设置返回结果
        change.setDeletedOutputIndices(deletedIndices);
        change.setIndexRemapping(indexRemapping);
        return change;
    }

    /**
     * 当旧条件为空时的特殊情况处理
     */
    private ConditionTransferChange calcTransferChangeFromEmpty(List<ConditionNode> newList) {
        ConditionTransferChange change = new ConditionTransferChange();
        Map<Integer, Integer> indexRemapping = new HashMap<>();

        // 只需要处理else索引的变更
        int newElseIndex = newList.size();
        // Here the else output is taken to have been at index 1, not at the empty list's size 0.
        // One new group gives no remapping, and three give {1→3}.
        if (newElseIndex != 1) {
            indexRemapping.put(1, newElseIndex);
        }

        change.setDeletedOutputIndices(new ArrayList<>(0));
        change.setIndexRemapping(indexRemapping);
        return change;
    }

}
