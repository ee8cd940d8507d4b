/*
 * Reports the progress of one debug round to the designer. It looks up or restores the round
 * context for the session and round id and sorts node ids into init, completed, error and stopped
 * sets. It works out loop iteration counts and sends these with the overall status, elapsed time
 * and token cost as a debugConciseInfo action. Once the round is completed, in error, stopped or
 * expired, it also raises unlockFlowEdit.
 */
package kd.ai.gai.plugin.flow.event.debug;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.enuz.FlowRequestActionType;
import kd.ai.gai.core.flow.var.round.RoundContext;
import kd.ai.gai.core.flow.var.round.enums.RoundExecutionStatus;
import kd.ai.gai.core.flow.var.round.model.NodeStatusGroups;
import kd.ai.gai.core.flow.var.round.model.RoundNodeMeta;
import kd.ai.gai.plugin.common.CustomControlAction;
import kd.ai.gai.plugin.flow.event.AbstractFlowEventHandler;

import org.apache.commons.lang3.StringUtils;

/**
 * 查询指定轮次的流程执行情况。
 */
public class GetFlowExecutionStatusEventHandler extends AbstractFlowEventHandler {
    
    @Override
    public void handleEvent(String eventArgs) {
        JSONObject requestJson = JSON.parseObject(eventArgs);
        String debugRoundId = requestJson.getString("debugRoundId");

        // A blank round id returns before the try, so, unlike the later early returns, no action
        // is sent.
        if (StringUtils.isBlank(debugRoundId)) {
            log.error("getFlowExecutionStatusEventHandler: debugRoundId is null");
            return;
        }

        // Starts empty, so the finally block sends an empty map when the session or round is
        // missing or an exception is thrown.
        Map<String, Object> result = new HashMap<>(1);
        RoundContext roundContext = null;
        try {
            String chatSessionId = getChatSessionId();
            if (chatSessionId == null) {
                log.error("getFlowExecutionStatusEventHandler: chatSessionId is null");
                return;
            }

            roundContext = RoundContext.getOrRestoreFromCurrentThread(chatSessionId, debugRoundId);
            if (roundContext == null) {
                log.error("getFlowExecutionStatusEventHandler: roundContext is null");
                return;
            }

            result = createFlowExecutionStatus(roundContext);
        } finally {
            CustomControlAction action = new CustomControlAction("debugConciseInfo");
            action.setValue(result);
            getFlowActionService().sendAction(action);

            // 执行完成后，解锁流程编排界面
            if (roundContext != null && (RoundExecutionStatus.COMPLETED == roundContext.getStatus() ||
                    RoundExecutionStatus.ERROR == roundContext.getStatus() ||
                    RoundExecutionStatus.STOP == roundContext.getStatus() ||
                    RoundExecutionStatus.EXPIRED == roundContext.getStatus()
                )) {
                // Raised as a separate event with empty arguments, after the status action has
                // been sent.
                getFlowEventService().invokeEvent(FlowRequestActionType.unlockFlowEdit.name(), "");
            }
        }
    }

    /**
     * The raw groups can list one node under several states, and this method picks the state that
     * is reported for it. Completed is dropped when the node is also init or error. Init is
     * dropped when the node is also error or stop. Error and stop keep every entry.
     */
    private Map<String, Object> createFlowExecutionStatus(RoundContext roundContext) {
        Map<String, Object> result = new HashMap<>();

        NodeStatusGroups nodeStatusGroups = roundContext.getNodeStatusGroups();
        Map<String, RoundNodeMeta> initNodeMetas = nodeStatusGroups.getInitNodeMetas();
        Map<String, RoundNodeMeta> completedNodeMetas = nodeStatusGroups.getCompletedNodeMetas();
        Map<String, RoundNodeMeta> errorNodeMetas = nodeStatusGroups.getErrorNodeMetas();
        Map<String, RoundNodeMeta> stopNodeMetas = nodeStatusGroups.getStopNodeMetas();

        // The sets are copies, so the removals below leave the maps held by the round context
        // unchanged.
        Set<String> initNodeIds = new HashSet<>(initNodeMetas.keySet());
        Set<String> completedNodeIds = new HashSet<>(completedNodeMetas.keySet());
        Set<String> errorNodeIds = new HashSet<>(errorNodeMetas.keySet());
        Set<String> stopNodeIds = new HashSet<>(stopNodeMetas.keySet());

        /*
         * 1. 如果有的 completed 节点同时是 init 或 error, 剔除 completed
         * 2. 初始化状态下，已经完成的分支，移除completed 状态
         */
        for (Map.Entry<String, RoundNodeMeta> entry : completedNodeMetas.entrySet()) {
            String nodeId = entry.getKey();
            // The parent id drives the rule for initializing rounds: a completed node is dropped
            // when its parent is not top level and is not itself completed.
            RoundNodeMeta roundNodeMeta = entry.getValue();
            // For example, a node found in both completed and init is reported only as init.
            if (initNodeMetas.containsKey(nodeId)) {
                completedNodeIds.remove(nodeId);
                continue;
            }
            if (errorNodeMetas.containsKey(nodeId)) {
                completedNodeIds.remove(nodeId);
                continue;
            }
            // 已经完成的分支，需要移除
            if (roundContext.getStatus() == RoundExecutionStatus.INITIALIZING &&
                    !String.valueOf(RoundContext.NO_PARENT_ID).equals(roundNodeMeta.getParentNodeId())
                    && !completedNodeMetas.containsKey(roundNodeMeta.getParentNodeId())) {
                // 如果completed节点的parentId不在完成节点中, 并且并不是顶级节点, 则说明是已完成分支，需要移除
                completedNodeIds.remove(nodeId);
            }
        }

        // For example, a node found in both init and stop is reported only as stopped.
        for (Map.Entry<String, RoundNodeMeta> entry : initNodeMetas.entrySet()) {
            String nodeId = entry.getKey();
            if (errorNodeMetas.containsKey(nodeId)) {
                initNodeIds.remove(nodeId);
                continue;
            }
            if (stopNodeMetas.containsKey(nodeId)) {
                initNodeIds.remove(nodeId);
            }
        }

        // For example, in a STOP round, init nodes a and b move to stoppedNodes, and initNodes
        // ends up empty.
        if (RoundExecutionStatus.STOP == roundContext.getStatus()) {
            // 流程中断后，将所有init的节点，转化为stop状态
            initNodeMetas.forEach((nodeId, roundNodeMeta) -> {
                stopNodeIds.add(nodeId);
                initNodeIds.remove(nodeId);
            });
        }

        // 计算循环信息
        Map<String, Integer> nodeIterationCounts = new HashMap<>(8);
        // Only nodes still reported as completed add to the loop counts.
        for (String completedNodeId : completedNodeIds) {
            RoundNodeMeta compeltedRoundNodeMeta = completedNodeMetas.get(completedNodeId);

            String parentNodeId = compeltedRoundNodeMeta.getParentNodeId();

            // A node whose parent marker is SELF_PARENT_ID is counted as a loop, and its count is
            // the number of execution records it holds.
            if (String.valueOf(RoundContext.SELF_PARENT_ID).equals(parentNodeId)) {
                // 父亲节点是自己, 代表当前节点就是循环体
                nodeIterationCounts.put(completedNodeId, compeltedRoundNodeMeta.getNodeExecutionMetas().size());
            } else if (String.valueOf(RoundContext.NO_PARENT_ID).equals(parentNodeId)) {
                // 顶级节点，不计算循环次数
                continue;
            } else {
                // 父亲不是自己，则说明是内循环的节点, 需要找到父亲的位置, 更新父亲的循环次数
                int currentCount = compeltedRoundNodeMeta.getNodeExecutionCount();

                // 查看error状态
                RoundNodeMeta errorRoundNodeMeta = errorNodeMetas.get(completedNodeId);
                if (errorRoundNodeMeta != null && errorRoundNodeMeta.getNodeExecutionCount() > currentCount) {
                    currentCount = errorRoundNodeMeta.getNodeExecutionCount();
                }

                // 查看init状态
                RoundNodeMeta initRoundNodeMeta = initNodeMetas.get(completedNodeId);
                if (initRoundNodeMeta != null && initRoundNodeMeta.getNodeExecutionCount() > currentCount) {
                    currentCount += initRoundNodeMeta.getNodeExecutionCount();
                }

                // 更新父节点的循环次数
                int count = nodeIterationCounts.computeIfAbsent(parentNodeId, k -> 0);
                // computeIfAbsent stores 0 first, so the parent gets an entry even when its count
                // stays 0. The parent keeps the largest child count; for example, children at 3
                // and 5 leave it at 5.
                if (currentCount > count) {
                    nodeIterationCounts.put(parentNodeId, currentCount);
                }
            }
        }
        // 仍处于 init 状态的节点不返回循环次数
        nodeIterationCounts.keySet().removeIf(initNodeIds::contains);

        // Each state is sent as a String array, and nodeIterationCounts is sent as a map from node
        // id to count.
        Map<Object, Object> specificStatus = new HashMap<>();
        // init 节点
        specificStatus.put("initNodes", initNodeIds.toArray(new String[0]));
        // completed 节点
        specificStatus.put("completedNodes", completedNodeIds.toArray(new String[0]));
        // error 节点
        specificStatus.put("errorNodes", errorNodeIds.toArray(new String[0]));
        // stop 节点
        specificStatus.put("stoppedNodes", stopNodeIds.toArray(new String[0]));
        // 循环信息
        specificStatus.put("nodeIterationCounts", nodeIterationCounts);

        result.put("specificStatus", specificStatus);
        // 计算总体状态
        result.put("status", roundContext.getStatus().name());

        // 计算总耗时
        long costTime = roundContext.getRoundMeta().getLastUpdateTime() - roundContext.getRoundMeta().getCreateTime();
        // A zero or negative difference is sent as 0; for example, last update 1500 and create
        // 2000 give 0.
        result.put("costTime", costTime > 0 ? costTime : 0);

        // 计算总消耗token
        result.put("costToken", roundContext.getRoundMeta().getCostToken());

        return result;
    }

}
