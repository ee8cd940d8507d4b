/*
 * Answers a debug request for the execution details of chosen nodes in one debug round. The
 * request JSON gives debugRoundId and queryNodeIds, and the round's RoundContext is restored for
 * the current chat session. Each node id that has recorded data is classified by getNodeType and
 * turned into a NodeData tree: generateNestedNode builds on generateSimpleNode, which calls
 * appendIterationNode once per recorded execution to add either a standard entry or a pair of
 * tabs. The collected list is sent to the page as the custom action "queryDebugCompleteInfo".
 */
package kd.ai.gai.plugin.flow.event.debug;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.flow.var.round.RoundContext;
import kd.ai.gai.core.flow.var.round.enums.NodeExecutionStatus;
import kd.ai.gai.core.flow.var.round.enums.RoundExecutionStatus;
import kd.ai.gai.core.flow.var.round.model.RoundNodeData;
import kd.ai.gai.core.flow.var.round.model.RoundNodeLLMData;
import kd.ai.gai.plugin.common.CustomControlAction;
import kd.ai.gai.plugin.flow.event.AbstractFlowEventHandler;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 获取执行链路
 */
public class GetNodeDetailDataEventHandler extends AbstractFlowEventHandler {

    // 处理流程执行链路事件
    @Override
    public void handleEvent(String eventArgs) {
        // 参数解析
        JSONObject requestJson = JSON.parseObject(eventArgs);
        // A blank or missing round id returns before the try block, so no action is sent at all.
        String debugRoundId = requestJson.getString("debugRoundId");
        if (StringUtils.isBlank(debugRoundId)) {
            log.error("getNodeDetailDataEventHandler: debugRoundId is null");
            return;
        }
        // 查询的节点ID
        JSONArray queryNodeIds = requestJson.getJSONArray("queryNodeIds");
        // A missing or empty id array also returns before the try block and sends nothing.
        if (CollectionUtils.isEmpty(queryNodeIds)) {
            log.error("getNodeDetailDataEventHandler: queryNodeIds is null");
            return;
        }
        // 给前端返回的自定义结构
        List<NodeData> result = new ArrayList<>(queryNodeIds.size());
        // The finally block sends the action on every exit from the try block, including the early
        // returns and exceptions. So the page may get an empty or partial list.
        try {
            // 当前会话
            String chatSessionId = getChatSessionId();
            if (chatSessionId == null) {
                log.error("getNodeDetailDataEventHandler: chatSessionId is null");
                return;
            }
            // 获取并恢复决策链路上下文
            RoundContext roundContext = RoundContext.getOrRestoreFromCurrentThread(chatSessionId, debugRoundId);
            if (roundContext == null) {
                log.error("getNodeDetailDataEventHandler: roundContext is null");
                return;
            }
            // 根据ID逐个"捞取"详情
            for (Object queryNodeId : queryNodeIds) {
                // JSON ids may be numbers or strings, and toString turns either into the key used
                // by getNodeData.
                String nodeId = queryNodeId.toString();
                // 过滤不存在的nodeId
                List<RoundNodeData> roundNodeDataCollection = roundContext.getNodeData(nodeId);
                // Ids with no recorded data are skipped, so the result can hold fewer entries than
                // requested, in request order.
                if (CollectionUtils.isEmpty(roundNodeDataCollection)) {
                    continue;
                }
                // 判断节点类型
                NodeType nodeType = getNodeType(roundNodeDataCollection);
                // 生成节点的详情数据
                NodeData nodeData = generateNestedNode(roundNodeDataCollection, nodeId, nodeType);
                // 添加数据到响应结果
                result.add(nodeData);
            }
        } finally {
            // 返回给前端的自定义事件
            CustomControlAction action = new CustomControlAction("queryDebugCompleteInfo");
            action.setValue(result);
            getFlowActionService().sendAction(action);
        }
    }

    /**
     * 节点类型判断逻辑
     * 1. 默认标准节点
     * 2. 嵌套节点可能是 tabNode/iterationNode
     * 2.1 只有一个节点，则判断层级关系
     * 2.2 当前节点的父节点不是 NO_PARENT_ID，则说明是迭代节点
     * 2.3 当前节点的父节点是 NO_PARENT_ID 则判断是否是 llmNode
     * 3. 多个节点就是迭代
     */
    private static NodeType getNodeType(List<RoundNodeData> roundNodeDataCollection) {
        // Examples: one record whose parent is NO_PARENT_ID and that carries LLM data gives TABS.
        // The same record without LLM data gives STANDARD. One record with any other parent gives
        // ITERATION, and two or more records give ITERATION whatever they hold.
        NodeType nodeType = NodeType.STANDARD;
        if (roundNodeDataCollection.size() == 1) {
            RoundNodeData roundNodeData = roundNodeDataCollection.get(0);
            // The parent id is compared as a string with NO_PARENT_ID, so a null parent id counts
            // as different and gives ITERATION.
            if (!String.valueOf(RoundContext.NO_PARENT_ID).equals(roundNodeData.getParentNodeId())) {
                // 这是迭代节点
                return NodeType.ITERATION;
            }
            // 此时判断是否是 tabNode 节点
            if (roundNodeData.getLlmNodeData() != null) {
                // 是大模型节点
                return NodeType.TABS;
            }
        }
        if (roundNodeDataCollection.size() > 1) {
            // 迭代/并行
            return NodeType.ITERATION;
        }
        return nodeType;
    }

    //生成多节点格式数据，此处只会查询当前节点属性，而不向下遍历节点
    private NodeData generateNestedNode(List<RoundNodeData> roundNodeDataCollection, String nodeId, NodeType nodeType) {
        // The simple node is always built first. Its per-execution entries and aggregate status
        // are reused if a virtual node is present.
        NodeData nodeData = generateSimpleNode(roundNodeDataCollection, nodeId, nodeType);
        // Only the first record's virtual node is consulted, even when there are several records.
        RoundNodeData virtualNodeData = roundNodeDataCollection.get(0).getVirtualNodeData();
        if (virtualNodeData == null) {
            // 虚拟节点为空，则直接返回节点数据
            return nodeData;
        }
        String inputData = JSON.toJSONString(virtualNodeData.getInputParamsMap());
        String outputData = JSON.toJSONString(virtualNodeData.getOutputParamsMap());
        NodeExecutionStatus executionStatus = NodeExecutionStatus.COMPLETED;
        // A non-blank error message on the virtual node replaces its output with the message text
        // and marks the tab ERROR.
        boolean isError = StringUtils.isNotBlank(virtualNodeData.getErrorMessage());
        if (isError) {
            outputData = virtualNodeData.getErrorMessage();
            executionStatus = NodeExecutionStatus.ERROR;
        }
        // The NODE_LOGS tab shows the virtual node's own input and output. The ITERATION_LOGS tab
        // below it nests the simple node's executions under the virtual node's execution id.
        TabNodeData tabNodeDataForNodeLog = new TabNodeData(TabsType.NODE_LOGS, inputData, outputData, isError, executionStatus, virtualNodeData.getExecutionTime());
        IterationExecutionData iterationExecutionData = new IterationExecutionData(String.valueOf(virtualNodeData.getExecutionId()), nodeData.getIterationNode(), executionStatus);
        TabNodeData tabNodeDataForIterateLog = new TabNodeData(TabsType.ITERATION_LOGS, isError, executionStatus, iterationExecutionData);
        // The result is always typed TABS whatever nodeType was passed. Its status comes from the
        // simple node's aggregate, not from the virtual node's error.
        return new NodeData(nodeId, NodeType.TABS, Arrays.asList(tabNodeDataForNodeLog, tabNodeDataForIterateLog), nodeData.getStatus());
    }

    // 生成单个节点的结构化数据
    private NodeData generateSimpleNode(List<RoundNodeData> roundNodeDataCollection, String nodeId, NodeType nodeType) {
        // 节点执行状态
        RoundExecutionStatus nodeStatus = RoundExecutionStatus.COMPLETED;
        // One entry is produced per recorded execution, in list order.
        List<IExecutionData> iterationExecutionDataCollection = new ArrayList<>(roundNodeDataCollection.size());
        for (RoundNodeData currentRoundNodeData : roundNodeDataCollection) {
            // 生成迭代节点
            boolean isError = appendIterationNode(iterationExecutionDataCollection, currentRoundNodeData);
            // 任何一个节点错误，则直接整个节点为错误
            if (isError) {
                // The status is never reset to COMPLETED, so records [ok, error, ok] give ERROR.
                nodeStatus = RoundExecutionStatus.ERROR;
            }
        }
        return new NodeData(nodeId, nodeType, iterationExecutionDataCollection, nodeStatus);
    }

    // 生成迭代节点/并行节点的结构化数据
    private boolean appendIterationNode(List<IExecutionData> executionData, RoundNodeData roundNodeData) {
        // 生成标签页节点
        if (roundNodeData.getLlmNodeData() != null) {
            // A record with LLM data becomes one execution holding two tabs; any other record
            // becomes one execution holding a single standard entry. The returned flag tells
            // whether the record had an error message.
            return appendTabNodes(executionData, roundNodeData);
        }
        // 生成标准节点
        return appendStandardNode(executionData, roundNodeData);
    }

    // 生成"默认"节点结构
    private boolean appendStandardNode(List<IExecutionData> executionData, RoundNodeData roundNodeData) {
        String inputData = JSON.toJSONString(roundNodeData.getInputParamsMap());
        String outputData = JSON.toJSONString(roundNodeData.getOutputParamsMap());
        NodeExecutionStatus executionStatus = NodeExecutionStatus.COMPLETED;
        // Blank means null, empty or whitespace-only. For example, error "timeout" sets outputData
        // to "timeout", sets status ERROR and returns true.
        boolean isError = StringUtils.isNotBlank(roundNodeData.getErrorMessage());
        if (isError) {
            outputData = roundNodeData.getErrorMessage();
            executionStatus = NodeExecutionStatus.ERROR;
        }
        StandardNodeData standardNodeData = new StandardNodeData(inputData, outputData,
                isError, executionStatus, roundNodeData.getExecutionTime());
        // The single standard entry is wrapped in an execution keyed by the record's execution id
        // as a string.
        IterationExecutionData iterationExecutionData = new IterationExecutionData(String.valueOf(roundNodeData.getExecutionId()),
                Collections.singletonList(standardNodeData), executionStatus);
        executionData.add(iterationExecutionData);
        return isError;
    }

    // 生成标签页节点
    private boolean appendTabNodes(List<IExecutionData> executionData, RoundNodeData roundNodeData) {
        String inputData = JSON.toJSONString(roundNodeData.getInputParamsMap());
        String outputData = JSON.toJSONString(roundNodeData.getOutputParamsMap());
        NodeExecutionStatus executionStatus = NodeExecutionStatus.COMPLETED;
        boolean isError = StringUtils.isNotBlank(roundNodeData.getErrorMessage());
        if (isError) {
            outputData = roundNodeData.getErrorMessage();
            executionStatus = NodeExecutionStatus.ERROR;
        }
        // The NODE_LOGS tab gets the serialized params, or the error text in place of the output.
        TabNodeData tabNodeDataForNode = new TabNodeData(TabsType.NODE_LOGS, inputData, outputData, isError, executionStatus, roundNodeData.getExecutionTime());
        RoundNodeLLMData llmNodeData = roundNodeData.getLlmNodeData();
        // The LLM_LOGS tab carries the model's request data, output message and token cost. Its
        // output is not replaced on error, but it shares the error flag, status and time with the
        // node tab.
        TabNodeData tabNodeDataForLLM = new TabNodeData(TabsType.LLM_LOGS, llmNodeData.getLlmData(), llmNodeData.getOutputMessage(), isError, executionStatus, roundNodeData.getExecutionTime(), llmNodeData.getCostToken());
        IterationExecutionData iterationExecutionData = new IterationExecutionData(String.valueOf(roundNodeData.getExecutionId()),
                Arrays.asList(tabNodeDataForNode, tabNodeDataForLLM), executionStatus);
        executionData.add(iterationExecutionData);
        return isError;
    }

    /**
     * Per-node response entry holding the node id, its classification, its execution entries and
     * the aggregate status.
     */
    private static class NodeData {
        private final String nodeId;
        private final NodeType nodeType;
        private final List<IExecutionData> iterationNode;
        private final RoundExecutionStatus status;

        public NodeData(String nodeId, NodeType nodeType, List<IExecutionData> iterationNode, RoundExecutionStatus status) {
            this.nodeId = nodeId;
            this.nodeType = nodeType;
            this.iterationNode = iterationNode;
            this.status = status;
        }

        public String getNodeId() {
            return nodeId;
        }

        public NodeType getNodeType() {
            return nodeType;
        }
        public List<IExecutionData> getIterationNode() {
            return iterationNode;
        }

        public RoundExecutionStatus getStatus() {
            return status;
        }

    }

    /**
     * Common shape of every entry in the response tree. getType tells the reader which concrete
     * shape the entry has.
     */
    private interface IExecutionData {

        ExecutionDataType getType();

    }


    /**
     * Classifies a whole node, while ExecutionDataType below classifies each entry inside it.
     */
    public enum NodeType {
        STANDARD, TABS, ITERATION
    }

    public enum ExecutionDataType {
        STANDARD, TAB, ITERATION
    }

    public enum TabsType {
        NODE_LOGS, LLM_LOGS, ITERATION_LOGS
    }


    /**
     * One execution of a node, identified by execution id and holding the entries shown for that
     * run.
     */
    private static class IterationExecutionData implements IExecutionData {
        private final String executionId;
        private final List<IExecutionData> executionData;

        private final NodeExecutionStatus status;


        public IterationExecutionData(String executionId, List<IExecutionData> executionData, NodeExecutionStatus status) {
            this.executionId = executionId;
            this.executionData = executionData;
            this.status = status;
        }

        public String getExecutionId() {
            return executionId;
        }

        public List<IExecutionData> getExecutionData() {
            return executionData;
        }

        @Override
        public ExecutionDataType getType() {
            return ExecutionDataType.ITERATION;
        }

        public NodeExecutionStatus getStatus() {
            return status;
        }
    }


    /**
     * A labelled tab entry, where key selects the tab.
     */
    private static class TabNodeData extends StandardNodeData {
        private final TabsType key;
        private final String costToken;
        /**
         * Not final, because only the wrapper constructor or the setter fills it; otherwise it
         * stays null.
         */
        private IExecutionData nestedData;

        /**
         * Node-log tab with no token cost, so costToken is null.
         */
        public TabNodeData(TabsType key, String inputData, String outputData, Boolean error, NodeExecutionStatus status, long time) {
            super(inputData, outputData, error, status, time);
            this.key = key;
            this.costToken = null;
        }

        /**
         * LLM tab that also carries the token cost string.
         */
        public TabNodeData(TabsType key, String inputData, String outputData, Boolean error, NodeExecutionStatus status, long time, String costToken) {
            super(inputData, outputData, error, status, time);
            this.key = key;
            this.costToken = costToken;
        }

        /**
         * Wrapper tab with no input, output or time: time is 0, costToken is "0", and the content
         * lives in nestedData.
         */
        public TabNodeData(TabsType key, Boolean error, NodeExecutionStatus status, IExecutionData nestedData) {
            super(null, null, error, status, 0L);
            this.key = key;
            this.costToken = "0";
            this.nestedData = nestedData;
        }

        @Override
        public ExecutionDataType getType() {
            return ExecutionDataType.TAB;
        }

        public TabsType getKey() {
            return key;
        }

        public String getCostToken() {
            return costToken;
        }

        public IExecutionData getNestedData() {
            return nestedData;
        }

        public void setNestedData(IExecutionData nestedData) {
            this.nestedData = nestedData;
        }
    }

    /**
     * Differs from its base only by reporting the STANDARD type.
     */
    private static class StandardNodeData extends CommonExecutionData {

        public StandardNodeData(String inputData, String outputData, Boolean error, NodeExecutionStatus status, long time) {
            super(inputData, outputData, error, status, time);
        }

        @Override
        public ExecutionDataType getType() {
            return ExecutionDataType.STANDARD;
        }
    }

    /**
     * Holds the input, output, error flag, status and execution time shared by standard and tab
     * entries.
     */
    private static abstract class CommonExecutionData implements IExecutionData {
        private final String inputData;
        private final String outputData;
        private final Boolean error;
        private final NodeExecutionStatus status;
        private final long time;


        public CommonExecutionData(String inputData, String outputData, Boolean error, NodeExecutionStatus status, long time) {
            this.inputData = inputData;
            this.outputData = outputData;
            this.error = error;
            this.status = status;
            this.time = time;
        }


        public String getInputData() {
            return inputData;
        }

        public String getOutputData() {
            return outputData;
        }

        public Boolean getError() {
            return error;
        }


        public NodeExecutionStatus getStatus() {
            return status;
        }

        public long getTime() {
            return time;
        }
    }
}
