/*
 * Keeps one round's state in memory and mirrors it as a JSON string in FlowPersistStore, under
 * _ROUND_ plus the round id. _CURRENT_ROUND holds the id of the session's latest created round.
 * Every change (creation, node start and end, stop, finish) calls save, which rewrites the whole
 * record. Other requests rebuild their own copy through getOrRestoreFromCurrentThread. Copies
 * share nothing but the stored record, so a stop written by one request reaches another only
 * through isStopped, which save and finish both consult before they overwrite the status.
 */
package kd.ai.gai.core.flow.var.round;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.ai.gai.core.flow.store.FlowPersistStore;
import kd.ai.gai.core.flow.var.round.enums.RoundExecutionStatus;
import kd.ai.gai.core.flow.var.round.model.NodeStatusGroups;
import kd.ai.gai.core.flow.var.round.model.RoundMeta;
import kd.ai.gai.core.flow.var.round.model.RoundNodeData;
import kd.ai.gai.core.flow.var.round.model.RoundNodeMeta;

/**
 * 对话中一轮（一次任务流执行）的上下文：状态，各节点按状态的记录和每次执行的数据，节点的输出变量，
 * 耗时与 token。每次变化都保存到 FlowPersistStore，别的请求（轮询、停止）按会话和轮次 id 恢复它。
 * 当前线程持有一个；close 只是让当前线程不再持有，不结束这一轮。
 */
public class RoundContext implements AutoCloseable {
    /** 顶级节点的父节点 id。 */
    public static final int NO_PARENT_ID = -1;
    /** 循环、批量节点自身记录的父节点 id（父节点是自己）。 */
    public static final int SELF_PARENT_ID = -2;

    /**
     * Every round record key starts with this, which is how listOfSession finds them all.
     * _CURRENT_ROUND does not start with it, so a listing never picks up that pointer.
     */
    private static final String KEY_ROUND = "_ROUND_";
    private static final String KEY_CURRENT_ROUND = "_CURRENT_ROUND";
    /**
     * Each thread holds at most one context. A context restored by another thread is a separate
     * object.
     */
    private static final ThreadLocal<RoundContext> CURRENT = new ThreadLocal<>();

    private String roundId;
    private String chatSessionId;
    private long flowId;
    private RoundExecutionStatus status = RoundExecutionStatus.INITIALIZING;
    private RoundMeta roundMeta = new RoundMeta();
    private NodeStatusGroups nodeStatusGroups = new NodeStatusGroups();
    private Map<String, List<RoundNodeData>> nodeDatas = new LinkedHashMap<>();
    private Map<String, Map<String, Object>> variables = new LinkedHashMap<>();
    /**
     * The last id handed out by nextExecutionId. It is serialized with the round, so a restored
     * copy keeps numbering from where the saved one stopped.
     */
    private long executionSeq;

    /**
     * 为会话开始新的一轮，由当前线程持有。
     */
    public static RoundContext createForCurrentThread(String chatSessionId) {
        RoundContext context = new RoundContext();
        // A UUID with its dashes removed, giving 32 hex characters.
        context.roundId = UUID.randomUUID().toString().replace("-", "");
        context.chatSessionId = chatSessionId;
        context.roundMeta.setCreateTime(System.currentTimeMillis());
        context.roundMeta.setLastUpdateTime(context.roundMeta.getCreateTime());
        // The round record is written before the session pointer moves to it, so a reader that
        // finds the new id can already restore the round.
        context.save();
        FlowPersistStore.put(chatSessionId, KEY_CURRENT_ROUND, context.roundId);
        CURRENT.set(context);
        return context;
    }

    /**
     * 当前线程持有的该会话的一轮，否则恢复会话最近的一轮；都没有时为 null。
     */
    public static RoundContext getOrRestoreFromCurrentThread(String chatSessionId) {
        RoundContext current = CURRENT.get();
        // A held round of another session is passed over here; the two-argument overload then
        // replaces it if the stored round is found.
        if (current != null && current.chatSessionId.equals(chatSessionId)) {
            return current;
        }
        String roundId = FlowPersistStore.get(chatSessionId, KEY_CURRENT_ROUND);
        return roundId == null ? null : getOrRestoreFromCurrentThread(chatSessionId, roundId);
    }

    /**
     * 当前线程持有的这一轮，否则从存储恢复并由当前线程持有；没有时为 null。
     */
    public static RoundContext getOrRestoreFromCurrentThread(String chatSessionId, String roundId) {
        RoundContext current = CURRENT.get();
        // Matches on the round id only; the session id is used just to locate the stored record.
        if (current != null && current.roundId.equals(roundId)) {
            return current;
        }
        // Restoring builds a fresh object. Changes made to it reach other copies only after save.
        RoundContext restored = restore(chatSessionId, roundId);
        if (restored != null) {
            CURRENT.set(restored);
        }
        return restored;
    }

    private static RoundContext restore(String chatSessionId, String roundId) {
        String json = FlowPersistStore.get(chatSessionId, KEY_ROUND + roundId);
        // fastjson builds the object with the no-argument constructor and fills it through the
        // setters below.
        return json == null ? null : JSON.parseObject(json, RoundContext.class);
    }

    /**
     * 会话保存的各轮，按开始的先后。
     */
    public static List<RoundContext> listOfSession(String chatSessionId) {
        List<RoundContext> rounds = new ArrayList<>();
        for (String json : FlowPersistStore.getByKeyPrefix(chatSessionId, KEY_ROUND)) {
            rounds.add(JSON.parseObject(json, RoundContext.class));
        }
        // Example: rounds created at 1000 and 500 come back with the one from 500 first, whatever
        // order the store returned them in.
        rounds.sort(Comparator.comparingLong(round -> round.getRoundMeta().getCreateTime()));
        return rounds;
    }

    /**
     * 当前线程持有的一轮，没有时为 null。
     */
    public static RoundContext current() {
        return CURRENT.get();
    }

    public static void setCurrentThreadLocal(RoundContext context) {
        CURRENT.set(context);
    }

    @Override
    public void close() {
        // The holder is cleared only when it is this object, so closing a context that has already
        // been replaced does not drop its replacement.
        if (CURRENT.get() == this) {
            CURRENT.remove();
        }
    }

    /**
     * 标记这一轮已停止。
     */
    public void stop() {
        // Saving at once lets other requests see STOP through isStopped.
        status = RoundExecutionStatus.STOP;
        save();
    }

    /**
     * 别的请求是否已停止这一轮（读存储中的状态）。
     */
    @JSONField(serialize = false)
    public boolean isStopped() {
        // serialize=false keeps this getter out of the JSON; without it, writing the round would
        // call it and read the store. Each call reads and parses the stored record, and a missing
        // record counts as not stopped.
        RoundContext stored = restore(chatSessionId, roundId);
        return stored != null && stored.status == RoundExecutionStatus.STOP;
    }

    /**
     * 节点开始一次执行：记入执行中的节点。
     */
    public void nodeStart(String nodeId, String parentNodeId) {
        // Example: two starts of a node before any end leave a count of 2 here. The first nodeEnd
        // then removes the entry, so the next start begins again at 1.
        RoundNodeMeta meta = nodeStatusGroups.getInitNodeMetas().computeIfAbsent(nodeId, k -> new RoundNodeMeta());
        meta.setParentNodeId(parentNodeId);
        meta.setNodeExecutionCount(meta.getNodeExecutionCount() + 1);
        save();
    }

    /**
     * 节点结束一次执行：离开执行中，按有无错误记入完成或出错，并保存这次的数据。
     */
    public void nodeEnd(String nodeId, RoundNodeData data) {
        // The whole in-progress entry goes, even if another start of the same node is still open.
        nodeStatusGroups.getInitNodeMetas().remove(nodeId);
        // A null errorMessage files the run under completed; any non-null message, even an empty
        // one, files it under error.
        Map<String, RoundNodeMeta> group = data.getErrorMessage() == null ? nodeStatusGroups.getCompletedNodeMetas()
                : nodeStatusGroups.getErrorNodeMetas();
        RoundNodeMeta meta = group.computeIfAbsent(nodeId, k -> new RoundNodeMeta());
        // The parent id comes from the data, not from the earlier nodeStart call.
        meta.setParentNodeId(data.getParentNodeId());
        meta.setNodeExecutionCount(meta.getNodeExecutionCount() + 1);
        // In the completed and error groups, the count and the id list grow together, one step per
        // ended run.
        meta.getNodeExecutionMetas().add(String.valueOf(data.getExecutionId()));
        nodeDatas.computeIfAbsent(nodeId, k -> new ArrayList<>()).add(data);
        save();
    }

    public long nextExecutionId() {
        // Pre-increment, so the first call on a fresh round returns 1. The counter is persisted
        // with the next save.
        return ++executionSeq;
    }

    public void addCostToken(long token) {
        // Not saved here; the new total reaches the store with the next save.
        roundMeta.setCostToken(roundMeta.getCostToken() + token);
    }

    /**
     * 这一轮结束（已停止的保持停止）。
     */
    public void finish(RoundExecutionStatus finalStatus) {
        // Checks memory first, then the store, so a stop from another request keeps the round at
        // STOP instead of finalStatus.
        if (status != RoundExecutionStatus.STOP && !isStopped()) {
            status = finalStatus;
        }
        save();
    }

    /**
     * 保存；别的请求已停止这一轮时，停止的状态保留。
     */
    public void save() {
        // The stored status is read only while the round is still INITIALIZING, one store read per
        // save; a round that already has a final status is written as it is.
        if (status == RoundExecutionStatus.INITIALIZING && isStopped()) {
            status = RoundExecutionStatus.STOP;
        }
        roundMeta.setLastUpdateTime(System.currentTimeMillis());
        // The whole object overwrites the stored record. DisableCircularReferenceDetect writes a
        // repeated object in full instead of as a $ref reference.
        FlowPersistStore.put(chatSessionId, KEY_ROUND + roundId, JSON.toJSONString(this, SerializerFeature.DisableCircularReferenceDetect));
    }

    /**
     * 节点各次执行的数据，没有时为 null。
     */
    public List<RoundNodeData> getNodeData(String nodeId) {
        // Returns the live list, so changes to it are saved with this round.
        return nodeDatas.get(nodeId);
    }

    public String getRoundId() {
        return roundId;
    }

    public void setRoundId(String roundId) {
        this.roundId = roundId;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public RoundExecutionStatus getStatus() {
        return status;
    }

    public void setStatus(RoundExecutionStatus status) {
        this.status = status;
    }

    public RoundMeta getRoundMeta() {
        return roundMeta;
    }

    public void setRoundMeta(RoundMeta roundMeta) {
        this.roundMeta = roundMeta;
    }

    public NodeStatusGroups getNodeStatusGroups() {
        return nodeStatusGroups;
    }

    public void setNodeStatusGroups(NodeStatusGroups nodeStatusGroups) {
        this.nodeStatusGroups = nodeStatusGroups;
    }

    public Map<String, List<RoundNodeData>> getNodeDatas() {
        return nodeDatas;
    }

    public void setNodeDatas(Map<String, List<RoundNodeData>> nodeDatas) {
        this.nodeDatas = nodeDatas;
    }

    /**
     * 已执行节点的输出：节点 id -> 参数名 -> 值。
     */
    public Map<String, Map<String, Object>> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, Map<String, Object>> variables) {
        this.variables = variables;
    }

    public long getExecutionSeq() {
        return executionSeq;
    }

    public void setExecutionSeq(long executionSeq) {
        this.executionSeq = executionSeq;
    }
}
