/*
 * Runs a saved flow as one round of a chat. run loads the flow, binds a RoundContext to the thread
 * and executes nodes from the start node through an Execution. signal, resumeRound and stopChat
 * continue or end a round that paused. Execution walks each layer of the graph with runNodes and
 * sends each node to its handler in runNode. Every node's outputs are stored in
 * round.getVariables() under the node id, where later references and conditions read them. A
 * paused round depends on two things, the pending question saved under ASK_USER_KEY and the
 * context cached in FlowCacheData, and resumeRound needs both.
 */
package kd.ai.gai.core.flow.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.BillNLQueryAction;
import kd.ai.gai.core.engine.flow.BillOperateAction;
import kd.ai.gai.core.engine.flow.BillQueryAction;
import kd.ai.gai.core.engine.flow.BillSaveAction;
import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.engine.flow.Condition;
import kd.ai.gai.core.engine.flow.ConditionAction;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.FileParseAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.LLMUserChatHistoryConfig;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.PromptTemplateContent;
import kd.ai.gai.core.engine.flow.QueryEntityConfig;
import kd.ai.gai.core.engine.flow.QuestionRewriteAction;
import kd.ai.gai.core.engine.flow.QuestionSplitAction;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.flow.RepoReplyConfig;
import kd.ai.gai.core.engine.flow.RetrievalConfig;
import kd.ai.gai.core.engine.flow.UniversalRepoConfig;
import kd.ai.gai.core.engine.flow.SetSessionVarMapper;
import kd.ai.gai.core.engine.flow.SetSessionVariableAction;
import kd.ai.gai.core.engine.flow.SetVarMapper;
import kd.ai.gai.core.engine.flow.SetVariableAction;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.flow.ToolAction;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.json.FlowRuntimeParserConfig;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.AskUserCallbackMessage;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.engine.message.ForwardMessage;
import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextData;
import kd.ai.gai.core.domain.dto.repo.RepoQueryParam;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.ForwardType;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.VariableOpEnum;
import kd.ai.gai.core.enuz.process.LLMContextSource;
import kd.ai.gai.core.flow.condition.ConditionUtils;
import kd.ai.gai.core.flow.condition.model.ConditionGroup;
import kd.ai.gai.core.flow.condition.model.ConditionNode;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.helper.ParamPathHelper;
import kd.ai.gai.core.flow.script.IScriptGenerator;
import kd.ai.gai.core.flow.script.ScriptGeneratorFactory;
import kd.ai.gai.core.flow.store.FlowPersistStore;
import kd.ai.gai.core.flow.var.round.RoundContext;
import kd.ai.gai.core.flow.var.round.enums.RoundExecutionStatus;
import kd.ai.gai.core.flow.var.round.model.RoundNodeData;
import kd.ai.gai.core.flow.var.round.model.RoundNodeLLMData;
import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.domain.dto.tool.ToolDefinition;
import kd.ai.gai.core.domain.dto.tool.ToolExecutionRequest;
import kd.ai.gai.core.domain.dto.tool.ToolOperation;
import kd.ai.gai.core.service.tool.ToolProviderImpl;
import kd.ai.gai.core.service.agent.CosmicActionService;
import kd.ai.gai.core.service.agent.MCPService;
import kd.ai.gai.core.domain.dto.agent.BaseAPI;
import kd.ai.gai.core.service.tool.handler.RestfulApiToolHandler;
import kd.ai.gai.core.service.tool.handler.ToolRegistry;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.flow.misc.Pair;
import kd.ai.gai.core.nl2api.model.DataSourceMetadata;
import kd.ai.gai.core.nl2api.model.FieldInfo;
import kd.ai.gai.core.nl2api.model.PlainField;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.rag.service.RepoFulltextServiceHelper;
import kd.ai.gai.core.search.helper.KnowledgeRepoServiceHelper;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.FileService;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.form.gpt.IGPTFormAction;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ai.gai.core.rag.service.RepoChunkTask;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.data.message.Message;


/**
 * 任务流引擎：运行保存的任务流（gai_process）。从开始节点沿连线执行，节点的输入由常量和对上游输出的引用得到，
 * 每个节点的状态、输入、输出、错误、耗时和 token 记入当前轮次（RoundContext）；结束节点的输出是任务流的结果，
 * 推送到对话中。提问用户的节点让这一轮暂停，用户回答后由 signal 继续；stopChat 停止这一轮。
 */
public class FlowEngine {
    /**
     * The full key is the chat session id followed by this suffix. askUser writes the pending
     * question under it in both FlowCacheData and FlowPersistStore, and run, resumeRound, signal
     * and stopChat read or remove it.
     */
    static final String ASK_USER_KEY = "_ASK_USER";
    private static final String ENTITY_PROCESS = "gai_process";
    /** 会话保存的任务流变量（会话变量、全局变量）的键后缀，前面是会话 id 和任务流 id。 */
    static final String SESSION_VARIABLES_KEY = "_SESSION_VARIABLES";
    /**
     * Order matters. setSessionVariables takes a variable's definition from session before global,
     * and startOutputs writes global values last, so a name used in both groups ends up with the
     * global value.
     */
    private static final String[] VARIABLE_GROUPS = {"session", "global"};

    /**
     * 运行消息所选的任务流（技能 id 是任务流 id）；会话中有等待回答的提问时，用户输入就是回答，那一轮继续。
     * 当前线程持有该会话的轮次时在其中执行，否则开始新的一轮。
     */
    public static Result run(Context context, ChatMessage message) {
        String chatSessionId = message.getChatSessionId();
        // The cache entry is consumed here, but the persisted copy is only read; resumeRound
        // removes it once the round actually continues.
        String pending = FlowCacheData.getAndRemoveCache(chatSessionId, chatSessionId + ASK_USER_KEY);
        if (pending == null) {
            pending = FlowPersistStore.get(chatSessionId, chatSessionId + ASK_USER_KEY);
        }
        if (pending != null) {
            // The stored JSON is the AskUserCallbackMessage written by askUser, and the new
            // message's text becomes the answer.
            AskUserCallbackMessage callback = JSONObject.parseObject(pending, AskUserCallbackMessage.class, new FlowRuntimeParserConfig());
            callback.setUserInput(message.getUserInput());
            return resume(callback);
        }
        Flow flow = loadFlow(message.getSkillId());
        if (flow == null) {
            return new Result(Errors.internalError(ResManager.loadKDString("任务流不存在。", "FlowEngine_0", "ai-gai-core")), null);
        }
        RoundContext round = RoundContext.current();
        // A round held by the thread is reused only for the same chat session. For another
        // session, or when none is held, a fresh round is bound to this thread.
        boolean newRound = round == null || !chatSessionId.equals(round.getChatSessionId());
        if (newRound) {
            round = RoundContext.createForCurrentThread(chatSessionId);
        }
        round.setFlowId(message.getSkillId());
        // Records which round serves this flow. The context is cached by session because
        // resumeRound has no other way to get it back.
        context.putTask(message.getSkillId(), round.getRoundId());
        context.setRoundId(round.getRoundId());
        FlowCacheData.putContext(chatSessionId, context);
        Execution execution = new Execution(context, flow, round);
        execution.userInput = message.getUserInput();
        // A missing parameter map is replaced by an empty one, so startOutputs can test names
        // without a null check.
        execution.inParaMap = message.getInParaMap() == null ? new LinkedHashMap<>() : message.getInParaMap();
        try {
            // Top-level nodes run with NO_PARENT as their parent id; block nodes pass their own id
            // to their inner nodes.
            return execution.runFrom(flow.getStart(), NO_PARENT);
        } finally {
            // 本次开始的一轮结束后不再由当前线程持有：同一线程上的下一次对话开始新的一轮。
            if (newRound) {
                round.close();
            }
        }
    }

    /**
     * 继续等待中的一轮（转发的动作已执行）；没有消息（转发的键找不到缓存）时什么也不做。
     */
    public static void signal(ForwardMessage message) {
        if (message != null) {
            resume(message);
        }
    }

    /**
     * 以回答继续等待回答的一轮；错误码不是成功时这一轮出错结束。
     */
    public static void signal(ForwardMessage message, ForwardMessage callback, ErrorCode errorCode) {
        // The persisted question is dropped whatever the outcome, so the next user input starts a
        // new round instead of answering again.
        FlowPersistStore.remove(callback.getChatSessionId(), callback.getChatSessionId() + ASK_USER_KEY);
        if (errorCode != Errors.OK) {
            RoundContext held = RoundContext.current();
            // held is captured before restoring, so that releaseRestoredRound afterwards closes
            // only the round this call bound to the thread.
            RoundContext round = RoundContext.getOrRestoreFromCurrentThread(callback.getChatSessionId(), callback.getAssistantRoundId());
            if (round != null) {
                round.finish(RoundExecutionStatus.ERROR);
            }
            releaseRestoredRound(held);
            return;
        }
        resume(callback);
    }

    /**
     * 停止会话正在执行的一轮，丢弃等待中的提问。
     */
    public static void stopChat(Context context, String taskId, String flowId) {
        if (context == null) {
            return;
        }
        String chatSessionId = context.getChatSessionId();
        // Both copies of the pending question are removed, so a later message is not taken as its
        // answer.
        FlowCacheData.getAndRemoveCache(chatSessionId, chatSessionId + ASK_USER_KEY);
        FlowPersistStore.remove(chatSessionId, chatSessionId + ASK_USER_KEY);
        RoundContext held = RoundContext.current();
        // With a known round id that round is looked up; otherwise the overload that takes only
        // the session is used. Only a round still INITIALIZING is stopped, and runNodes checks
        // isStopped before each node.
        RoundContext round = context.getRoundId() == null ? RoundContext.getOrRestoreFromCurrentThread(chatSessionId)
                : RoundContext.getOrRestoreFromCurrentThread(chatSessionId, context.getRoundId());
        if (round != null && round.getStatus() == RoundExecutionStatus.INITIALIZING) {
            round.stop();
        }
        releaseRestoredRound(held);
    }

    /**
     * 继续等待中的一轮；它只在继续期间由当前线程持有：同一线程上的下一次对话开始新的一轮。
     */
    private static Result resume(ForwardMessage message) {
        RoundContext held = RoundContext.current();
        try {
            return resumeRound(message);
        } finally {
            releaseRestoredRound(held);
        }
    }

    /**
     * 当前线程此后恢复持有的一轮（不是 held）不再由它持有：同一线程上的下一次对话开始新的一轮。
     */
    private static void releaseRestoredRound(RoundContext held) {
        RoundContext restored = RoundContext.current();
        // Rounds are compared by identity. If the thread held nothing new, or still holds the same
        // round as before, nothing is closed.
        if (restored != null && restored != held) {
            restored.close();
        }
    }

    private static Result resumeRound(ForwardMessage message) {
        String chatSessionId = message.getChatSessionId();
        // Removed before anything else, so a failed resume is not retried by the next message.
        FlowPersistStore.remove(chatSessionId, chatSessionId + ASK_USER_KEY);
        RoundContext round = RoundContext.getOrRestoreFromCurrentThread(chatSessionId, message.getAssistantRoundId());
        Context context = FlowCacheData.getContext(chatSessionId);
        Flow flow = loadFlow(message.getFlowId());
        // The round, the cached context and the flow must all be present, and the round must still
        // be INITIALIZING. Any other status ends with the no-pending-flow error.
        if (round == null || context == null || flow == null || round.getStatus() != RoundExecutionStatus.INITIALIZING) {
            return new Result(Errors.internalError(ResManager.loadKDString("没有等待中的任务流。", "FlowEngine_1", "ai-gai-core")), null);
        }
        Execution execution = new Execution(context, flow, round);
        Action node = flow.findActionById(message.getNodeId());
        // The node's recorded metadata gives its parent block id if it ran inside a block, so
        // resuming continues in that layer with the same parent. Otherwise the parent is
        // NO_PARENT.
        String parent = round.getNodeStatusGroups().getInitNodeMetas().containsKey(String.valueOf(node.getId()))
                ? round.getNodeStatusGroups().getInitNodeMetas().get(String.valueOf(node.getId())).getParentNodeId() : NO_PARENT;
        if (node instanceof JavaPluginAction) {
            // 自定义操作转发页面动作前已记下它的输出，页面重放动作后接着执行
            return execution.runNext(node, parent);
        }
        long start = System.currentTimeMillis();
        Map<String, Object> outputs = new LinkedHashMap<>();
        List<String> chosen = message instanceof AskUserCallbackMessage ? ((AskUserCallbackMessage) message).getConfirmOptions() : null;
        // Chosen options take precedence over typed text: options A and B give the answer "A,B".
        // With no options, the user's input is the answer.
        String answer = chosen != null && !chosen.isEmpty() ? String.join(",", chosen) : message.getUserInput();
        for (ParamDefinition output : node.getOutputParams()) {
            // Array outputs get the option list itself, or an empty list when the reply carried no
            // options; every other output gets the answer text.
            outputs.put(output.getName(), output.getType() == ParamType.ARRAY ? (chosen == null ? new ArrayList<>() : chosen) : answer);
        }
        Map<String, Object> inputs = new LinkedHashMap<>();
        if (message instanceof AskUserCallbackMessage) {
            inputs.put("question", ((AskUserCallbackMessage) message).getQuestion());
            inputs.put("options", ((AskUserCallbackMessage) message).getOptions());
        }
        // The outputs are stored under the node id like those of any executed node, so downstream
        // references and later conditions read the answer.
        round.getVariables().put(String.valueOf(node.getId()), outputs);
        // The record's inputs are the question and options the user saw. Its time is measured from
        // the start of the resume, not from when the question was asked.
        round.nodeEnd(String.valueOf(node.getId()), execution.data(parent, inputs, outputs, null, start));
        return execution.runNext(node, parent);
    }

    /**
     * 任务流 id 对应的保存的流程，没有时为 null。
     */
    static Flow loadFlow(long flowId) {
        DynamicObject process = BusinessDataServiceHelper.loadSingle(flowId, ENTITY_PROCESS);
        // The flow is stored Base64-encoded in the flow field of the gai_process record and
        // decoded by JsonUtil.
        return process == null ? null : JsonUtil.fromBase64String(process.getString("flow"));
    }

    /**
     * Parent ids are compared as strings throughout, so this holds the string form of
     * RoundContext.NO_PARENT_ID.
     */
    private static final String NO_PARENT = String.valueOf(RoundContext.NO_PARENT_ID);

    /** 节点执行后怎样继续：沿连线继续，暂停（等用户），或结束（出错、停止）。 */
    private enum Step {
        NEXT, PAUSE, HALT
    }

    /**
     * 一次执行：在一轮中按连线执行节点。
     */
    private static final class Execution {
        private final Context context;
        private final Flow flow;
        private final RoundContext round;
        private String userInput = "";
        private Map<String, String> inParaMap = new LinkedHashMap<>();
        /**
         * The End node's outputs, returned in the Result and written to the trace as answer text;
         * null until an End node runs.
         */
        private Map<String, Object> answer;
        /**
         * Set when a node fails; finish uses it to tell ERROR from STOP after a HALT.
         */
        private ErrorCode error;
        private final long begin = System.currentTimeMillis();
        /**
         * Trace steps: the start step from runFrom plus one step per model call in chat. finish
         * saves them.
         */
        private final List<Map<String, Object>> steps = new ArrayList<>();

        Execution(Context context, Flow flow, RoundContext round) {
            this.context = context;
            this.flow = flow;
            this.round = round;
        }

        Result runFrom(Node first, String parent) {
            JSONObject input = new JSONObject();
            input.put("input", userInput);
            JSONObject metadata = new JSONObject();
            metadata.put("flowId", round.getFlowId());
            // The trace opens with a process-start step that carries the user input and the flow
            // id, stamped with the execution's begin time.
            steps.add(TraceUtil.step(kd.ai.gai.core.trace.constant.Constant.StepType.GPT_PROCESS_START.getType(), null, input.toJSONString(), null, 0, begin, metadata));
            Step step = runNodes(java.util.Collections.singletonList(first), parent);
            return finish(step);
        }

        Result runNext(Node done, String parent) {
            Step step = runNodes(successors(done), parent);
            // The block's id arrives here as the parent string and is parsed back to an int to
            // find the block node whose successors run next.
            if (step == Step.NEXT && !NO_PARENT.equals(parent)) {
                // 在块节点内暂停后继续的部分不再回到块中，块节点的其余执行不再进行
                step = runNodes(successors(flow.findNodeById(Integer.parseInt(parent))), NO_PARENT);
            }
            return finish(step);
        }

        /** 这次执行结束（一轮完成、出错、停止或暂停等用户）：记下 trace，再记下这一轮的结果。 */
        private Result finish(Step step) {
            // The trace is saved on every finish, including a pause, so a resumed execution saves
            // a second trace with its own steps.
            TraceUtil.saveTrace(context, "process", round.getFlowId(), userInput, answer == null ? null : answerText(answer), begin, steps);
            // PAUSE leaves the round open so resumeRound can continue it; only NEXT and HALT close
            // it.
            if (step == Step.NEXT) {
                round.finish(RoundExecutionStatus.COMPLETED);
            } else if (step == Step.HALT) {
                round.finish(error == null ? RoundExecutionStatus.STOP : RoundExecutionStatus.ERROR);
            }
            return new Result(error == null ? Errors.OK : error, answer);
        }

        /**
         * 从 first 起执行同一层（同一块内）的节点：一个节点在它所有待执行的前驱之后执行，每个节点只执行一次。
         */
        private Step runNodes(Collection<? extends Node> first, String parent) {
            // done is local to this call, so a node can run again in a later block iteration, but
            // within one layer a node reached along several edges runs once. Example: with edges
            // A→D and A→C→D, the queue after A is [D, C]. D waits because C reaches it, C runs,
            // then D runs once, and its second copy is skipped.
            Deque<Node> queue = new ArrayDeque<>(first);
            Set<Integer> done = new LinkedHashSet<>();
            while (!queue.isEmpty()) {
                Node node = queue.poll();
                if (done.contains(node.getId())) {
                    continue;
                }
                if (hasPendingPredecessor(node, queue, done)) {
                    queue.add(node);
                    continue;
                }
                // Checked just before each node, so a stop takes effect between nodes rather than
                // in the middle of one.
                if (round.isStopped()) {
                    return Step.HALT;
                }
                done.add(node.getId());
                Step step = runNode((Action) node, parent);
                // A pause or halt ends this layer at once and nodes still queued are dropped.
                // After a pause, runNext later continues from the paused node's successors.
                if (step != Step.NEXT) {
                    return step;
                }
                queue.addAll(successors(node));
            }
            return Step.NEXT;
        }

        /**
         * 队列中还有未执行的节点能沿连线走到 node 时，node 等它们执行完（汇合节点等所有仍可能走到的分支）。
         */
        private boolean hasPendingPredecessor(Node node, Deque<Node> queue, Set<Integer> done) {
            for (Node pending : queue) {
                // Copies of the node itself still in the queue, and nodes already run, are not
                // counted. Each test starts with a fresh seen set.
                if (pending.getId() != node.getId() && !done.contains(pending.getId()) && reaches(pending, node, new LinkedHashSet<>())) {
                    return true;
                }
            }
            return false;
        }

        private boolean reaches(Node from, Node to, Set<Integer> seen) {
            for (Transfer transfer : outTransfers(from)) {
                Node next = flow.findNodeById(transfer.getToNodeId());
                // seen stops the search on cycles. Only same-layer edges are followed, so paths
                // through another block do not count.
                if (next.getId() == to.getId() || seen.add(next.getId()) && reaches(next, to, seen)) {
                    return true;
                }
            }
            return false;
        }

        /** 同一层内的出连线。 */
        private List<Transfer> outTransfers(Node node) {
            List<Transfer> list = new ArrayList<>();
            for (Integer transferId : node.getTransferOutList()) {
                Transfer transfer = flow.findTransferById(transferId);
                Node next = transfer == null ? null : flow.findNodeById(transfer.getToNodeId());
                // Comparing blockNodeId drops edges between layers, such as edges from nodes
                // inside a block to nodes outside it, so runNodes never leaves its layer.
                if (next != null && next.getBlockNodeId() == node.getBlockNodeId()) {
                    list.add(transfer);
                }
            }
            return list;
        }

        /**
         * 接着执行的节点：条件分支节点只走成立的那个出口（都不成立时走“否则”）；出连线带条件（旧版）时走第一条条件成立的连线，
         * 都不成立时走没有条件的连线；否则走所有出连线。没有走到的分支上的节点不执行，也不再让汇合节点等待。
         */
        private List<Node> successors(Node node) {
            List<Transfer> transfers = outTransfers(node);
            List<Transfer> taken = new ArrayList<>();
            if (node instanceof ConditionAction) {
                // The chosen index comes from the case outputs that evaluateBranches stored. A
                // condition node without such outputs gives -1, which matches no edge, so nothing
                // follows it.
                int chosen = chosenBranch((ConditionAction) node);
                transfers.stream().filter(t -> t.getOutputIndex() == chosen).forEach(taken::add);
            } else if (transfers.stream().anyMatch(this::hasCondition)) {
                // Only one conditional edge is taken even when several hold. The unconditional
                // edges are the fallback, and all of them are taken.
                transfers.stream().filter(t -> hasCondition(t) && holds(t.getCondition())).findFirst().ifPresent(taken::add);
                if (taken.isEmpty()) {
                    transfers.stream().filter(t -> !hasCondition(t)).forEach(taken::add);
                }
            } else {
                taken = transfers;
            }
            List<Node> list = new ArrayList<>();
            taken.forEach(t -> list.add(flow.findNodeById(t.getToNodeId())));
            return list;
        }

        /**
         * 执行一个节点并记录；出错时记下错误，推送错误消息，这一轮结束。
         */
        private Step runNode(Action node, String parent) {
            String nodeId = String.valueOf(node.getId());
            // Blocks record their own per-iteration entries in runBlock, so no nodeStart is made
            // for them here.
            if (node instanceof LoopAction || node instanceof ParallelAction) {
                return runBlock(node);
            }
            // nodeStart runs before the inputs are resolved, so a failure while resolving still
            // has a started node for the catch to end.
            round.nodeStart(nodeId, parent);
            long start = System.currentTimeMillis();
            Map<String, Object> inputs = new LinkedHashMap<>();
            Map<String, Object> outputs = new LinkedHashMap<>();
            RoundNodeLLMData llmData = null;
            boolean forwarded = false;
            try {
                // An End node's values come from its output group, which holds its references to
                // upstream outputs; every other node reads its input group.
                inputs = resolve(node.getParamByGroup(node instanceof End ? node.getOutputParamGroup() : node.getInputParamGroup()));
                if (node instanceof Start) {
                    outputs = startOutputs((Start) node);
                } else if (node instanceof End) {
                    outputs = inputs;
                    // answer is set even when empty. The message is pushed to the chat and saved
                    // as an assistant message only when there are outputs.
                    answer = outputs;
                    if (!outputs.isEmpty()) {
                        pushAnswer(answerText(outputs));
                        ChatService.saveChatMessage(context, answerText(outputs), ChatMessageTypeEnum.ASSISTANT);
                    }
                } else if (node instanceof LLMAction) {
                    llmData = new RoundNodeLLMData();
                    outputs = callLlm((LLMAction) node, inputs, llmData);
                } else if (node instanceof CodeAction) {
                    outputs = runCode((CodeAction) node, inputs);
                } else if (node instanceof MessageAction) {
                    // A message node only displays its joined inputs and has no outputs.
                    pushAnswer(joinValues(inputs.values()));
                } else if (node instanceof AskUserAction) {
                    askUser(node, inputs);
                    // Returns before nodeEnd and before storing variables; resumeRound writes both
                    // once the user answers.
                    return Step.PAUSE;
                } else if (node instanceof JavaPluginAction) {
                    outputs = invokeAction((JavaPluginAction) node, inputs);
                    // The node's outputs are still recorded below. A true result then pauses the
                    // round until the forwarded page actions come back through signal.
                    forwarded = forwardPageActions(node);
                } else if (node instanceof BillNLQueryAction) {
                    llmData = new RoundNodeLLMData();
                    // BillNLQueryAction is tested before BillQueryAction because it is also passed
                    // to queryBill as a BillQueryAction and would otherwise take the plain query
                    // branch.
                    outputs = queryBill((BillNLQueryAction) node, nlFilters((BillNLQueryAction) node, inputs, llmData));
                } else if (node instanceof BillQueryAction) {
                    outputs = queryBill((BillQueryAction) node, inputFilters((BillQueryAction) node, inputs));
                } else if (node instanceof BillSaveAction) {
                    outputs = saveBill((BillSaveAction) node, inputs);
                } else if (node instanceof BillOperateAction) {
                    outputs = operateBill((BillOperateAction) node, inputs);
                } else if (node instanceof ToolAction) {
                    outputs = callTool((ToolAction) node, inputs);
                } else if (node instanceof ConditionAction) {
                    outputs = evaluateBranches((ConditionAction) node);
                } else if (node instanceof SetVariableAction) {
                    // Setting nodes report the assigned values as their inputs and produce no
                    // outputs.
                    inputs = setVariables((SetVariableAction) node);
                } else if (node instanceof SetSessionVariableAction) {
                    inputs = setSessionVariables((SetSessionVariableAction) node);
                } else if (node instanceof RepoAction) {
                    outputs = retrieve((RepoAction) node, inputs);
                } else if (node instanceof RepoReplyAction) {
                    llmData = new RoundNodeLLMData();
                    outputs = replyFromRepo((RepoReplyAction) node, inputs, llmData);
                } else if (node instanceof QuestionRewriteAction) {
                    llmData = new RoundNodeLLMData();
                    QuestionRewriteAction rewrite = (QuestionRewriteAction) node;
                    outputs = rewriteQuestion(node, rewrite.isNounRewrite() ? rewrite.getNounRepoIds() : null, rewrite.getLlm(), false, inputs, llmData);
                } else if (node instanceof QuestionSplitAction) {
                    llmData = new RoundNodeLLMData();
                    QuestionSplitAction split = (QuestionSplitAction) node;
                    outputs = rewriteQuestion(node, split.isSubsetSplit() ? split.getNounRepoIds() : null, split.getLlm(), true, inputs, llmData);
                } else if (node instanceof FileParseAction) {
                    outputs = parseFiles((FileParseAction) node, inputs);
                } else if (node.getNodeType() != ProcessNodeType.StartLoop && node.getNodeType() != ProcessNodeType.StartParallel) {
                    throw new IllegalStateException(ResManager.loadKDString("暂不支持执行节点类型：%s", "FlowEngine_2", "ai-gai-core",
                            node.getNodeType() == null ? node.getType() : node.getNodeType().getName()));
                }
            } catch (Exception e) {
                // An exception without a message is reported by its toString, which starts with
                // the exception class name.
                String message = e.getMessage() == null ? e.toString() : e.getMessage();
                // The failed node's record keeps whatever inputs and outputs were gathered before
                // the exception, plus the message. Its outputs are not stored in the variables.
                RoundNodeData data = data(parent, inputs, outputs, llmData, start);
                data.setErrorMessage(message);
                round.nodeEnd(nodeId, data);
                error = Errors.internalError(message);
                PushMsgService.pushResult(context, ResultActionType.errMsg.name(), message);
                return Step.HALT;
            }
            round.getVariables().put(nodeId, outputs);
            round.nodeEnd(nodeId, data(parent, inputs, outputs, llmData, start));
            // Outputs are stored under the node id, where reference looks them up. A forwarded
            // page action turns an otherwise normal result into a pause.
            return forwarded ? Step.PAUSE : Step.NEXT;
        }

        RoundNodeData data(String parent, Map<String, Object> inputs, Map<String, Object> outputs, RoundNodeLLMData llmData, long start) {
            RoundNodeData data = new RoundNodeData();
            data.setParentNodeId(parent);
            data.setInputParamsMap(inputs);
            data.setOutputParamsMap(outputs);
            data.setLlmNodeData(llmData);
            // Each record gets the next execution id from the round and the time elapsed since
            // start.
            data.setExecutionId(round.nextExecutionId());
            data.setExecutionTime(System.currentTimeMillis() - start);
            return data;
        }

        /**
         * 循环、批量节点：对数组的每个元素执行块内的节点，块内可引用 "参数名[index]"（元素）和 "index"；
         * 节点的输出是各次执行中输出的数组。每次执行一条记录，第一条带整个节点的汇总。
         */
        private Step runBlock(Action block) {
            String blockId = String.valueOf(block.getId());
            long start = System.currentTimeMillis();
            Map<String, Object> inputs;
            Map<String, Object> outputs = new LinkedHashMap<>();
            // Every output starts as an empty list and gains one element per iteration. With no
            // array items the loop never runs, and the block's outputs stay empty lists.
            for (ParamDefinition output : block.getOutputParams()) {
                outputs.put(output.getName(), new ArrayList<>());
            }
            RoundNodeData summary = null;
            try {
                // Loops read their arrays from LOOP_ARR_GROUP and parallel blocks from
                // BATCH_INPUT_GROUP; both are resolved once, before iterating.
                inputs = resolve(block.getParamByGroup(block instanceof LoopAction ? "LOOP_ARR_GROUP" : "BATCH_INPUT_GROUP"));
                // 循环变量：循环开始时取初值，块内的设置变量节点改它，下一次执行沿用
                Map<String, Object> loopVars = block instanceof LoopAction ? resolve(block.getParamByGroup(block.getInputParamGroup())) : new LinkedHashMap<>();
                int size = batchSize(inputs);
                List<Node> entries = new ArrayList<>();
                for (Action action : flow.getActions()) {
                    // Entry nodes are the block's inner nodes that have no incoming edge from
                    // another inner node; runNodes then follows edges from them within the block.
                    if (action.getBlockNodeId() == block.getId() && !hasInnerPredecessor(action, block.getId())) {
                        entries.add(action);
                    }
                }
                for (int index = 0; index < size; index++) {
                    long iterationStart = System.currentTimeMillis();
                    // Each iteration is recorded as a separate execution of the block, with
                    // SELF_PARENT_ID as its parent.
                    round.nodeStart(blockId, String.valueOf(RoundContext.SELF_PARENT_ID));
                    Map<String, Object> items = new LinkedHashMap<>(loopVars);
                    items.putAll(batchItems(inputs, index));
                    // While the iteration runs, the block's variables hold the current items and
                    // loop variables. Inner nodes therefore resolve blockId.name[index],
                    // blockId.index and the loop variables from here.
                    round.getVariables().put(blockId, items);
                    Step step = runNodes(entries, blockId);
                    if (step != Step.NEXT) {
                        // A pause or halt inside an iteration ends the block at once. Later
                        // iterations do not run, and the outputs collected so far are not stored.
                        return step;
                    }
                    // Loop variables are read back after each iteration, picking up what
                    // setVariables wrote into the block's map, so the next iteration starts from
                    // the updated values.
                    loopVars.replaceAll((name, value) -> round.getVariables().get(blockId).get(name));
                    // The block's output parameters reference inner nodes, whose variables now
                    // hold this iteration's results; each value is appended to its list.
                    Map<String, Object> iterationOutputs = resolve(block.getOutputParams());
                    iterationOutputs.forEach((name, value) -> ((List<Object>) outputs.get(name)).add(value));
                    RoundNodeData data = data(String.valueOf(RoundContext.SELF_PARENT_ID), items, iterationOutputs, null, iterationStart);
                    if (summary == null) {
                        summary = data;
                    }
                    round.nodeEnd(blockId, data);
                }
            } catch (Exception e) {
                // Errors inside inner nodes are handled by runNode. This catch covers resolving
                // and collecting, and records the block with empty inputs and the outputs gathered
                // so far.
                RoundNodeData data = data(NO_PARENT, new LinkedHashMap<>(), outputs, null, start);
                data.setErrorMessage(e.getMessage() == null ? e.toString() : e.getMessage());
                round.nodeEnd(blockId, data);
                error = Errors.internalError(data.getErrorMessage());
                return Step.HALT;
            }
            // The first iteration's record carries the whole block's inputs and collected outputs
            // as its virtual node data.
            if (summary != null) {
                RoundNodeData whole = data(NO_PARENT, inputs, outputs, null, start);
                summary.setVirtualNodeData(whole);
            }
            // After the loop, the block's variables change from per-iteration items to the
            // collected arrays, which downstream nodes see. The round is then saved.
            round.getVariables().put(blockId, outputs);
            round.save();
            return Step.NEXT;
        }

        /** 批量执行的次数：最长的数组的长度。 */
        private int batchSize(Map<String, Object> arrays) {
            // Example: {a: [1, 2, 3], b: ["x"]} gives 3. A non-list value counts as 0, so with no
            // arrays the size is 0.
            int size = 0;
            for (Object value : arrays.values()) {
                size = Math.max(size, value instanceof List ? ((List<?>) value).size() : 0);
            }
            return size;
        }

        /** 第 index 次执行时的元素：每个数组的 "参数名[index]"，以及 "index"。 */
        private Map<String, Object> batchItems(Map<String, Object> arrays, int index) {
            Map<String, Object> items = new LinkedHashMap<>();
            for (Map.Entry<String, Object> input : arrays.entrySet()) {
                List<?> list = input.getValue() instanceof List ? (List<?>) input.getValue() : new ArrayList<>();
                // A shorter array gives null once it runs out. For the example above, index 1
                // gives {a[index]: 2, b[index]: null, index: 1}.
                items.put(input.getKey() + "[index]", index < list.size() ? list.get(index) : null);
            }
            items.put("index", index);
            return items;
        }

        private boolean hasInnerPredecessor(Node node, int blockId) {
            for (Integer transferId : node.getTransferInList()) {
                Transfer transfer = flow.findTransferById(transferId);
                Node from = transfer == null ? null : flow.findNodeById(transfer.getFromNodeId());
                if (from != null && from.getBlockNodeId() == blockId) {
                    return true;
                }
            }
            return false;
        }

        /**
         * 参数的值：常量按类型转换，引用取上游节点的输出（沿属性路径，"[*]" 取数组的每个元素）。
         */
        private Map<String, Object> resolve(List<ParamDefinition> params) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (ParamDefinition param : params) {
                // Constant is checked first. A parameter that is neither a constant nor a complete
                // reference, such as DYNAMIC, still gets its key, with a null value.
                if (param.isConstant()) {
                    values.put(param.getName(), convert(param.getConstantValue(), param.getType()));
                } else if (param.isReference()) {
                    values.put(param.getName(), reference(param.getReferencePath()));
                } else {
                    values.put(param.getName(), null);
                }
            }
            return values;
        }

        private Object reference(NodeParamPath path) {
            // A node that has not run, or an unknown node id, has no stored map and gives null.
            Map<String, Object> outputs = round.getVariables().get(path.getNodeId());
            Object value = outputs == null ? null : outputs.get(path.getOutputParamName());
            return descend(value, path.getPropertyPath(), 0);
        }

        private Object descend(Object value, List<String> path, int from) {
            if (value == null || path == null || from >= path.size()) {
                return value;
            }
            // Text that looks like a JSON object is parsed before descending, so a model reply
            // holding {"name": "a"} can be navigated; text holding an array is not parsed.
            if (value instanceof String && ((String) value).trim().startsWith("{")) {
                value = JSON.parse((String) value);
            }
            // Example: [{name: a}, {name: b}] with path [*], name gives [a, b]. [*] on a non-list
            // gives an empty list, and a name on a non-map gives null.
            if ("[*]".equals(path.get(from))) {
                List<Object> list = new ArrayList<>();
                for (Object item : value instanceof List ? (List<?>) value : new ArrayList<>()) {
                    list.add(descend(item, path, from + 1));
                }
                return list;
            }
            return value instanceof Map ? descend(((Map<?, ?>) value).get(path.get(from)), path, from + 1) : null;
        }

        /**
         * 开始节点的输出：系统参数，其余按名称取入参（文本按类型转换），没有时取常量值。
         */
        private Map<String, Object> startOutputs(Start start) {
            Map<String, Object> outputs = new LinkedHashMap<>();
            for (ParamDefinition param : start.getParamByGroup(start.getInputParamGroup())) {
                String name = param.getName();
                Object value;
                // System names take precedence. system.files is also served here, although
                // SYSTEM_PARAMS in the migration helper does not include it.
                if ("system.user_input".equals(name)) {
                    value = userInput;
                } else if ("system.chat_sessionid".equals(name)) {
                    value = context.getChatSessionId();
                } else if ("system.chat_environment".equals(name)) {
                    value = context.getSlideenv() == null ? null : context.getSlideenv().name();
                } else if ("system.chat_history".equals(name)) {
                    value = chatHistory();
                } else if ("system.files".equals(name)) {
                    value = chatFiles();
                } else if (inParaMap.containsKey(name)) {
                    value = convert(inParaMap.get(name), param.getType());
                } else {
                    value = param.isConstant() ? convert(param.getConstantValue(), param.getType()) : null;
                }
                outputs.put(name, value);
            }
            Map<String, Object> kept = keptVariables();
            // Session and global variables take the value kept from earlier rounds of this session
            // and flow, falling back to the declared constant. They share the start node's outputs
            // with the input parameters and are keyed by name.
            for (String group : VARIABLE_GROUPS) {
                for (ParamDefinition param : start.getParamByGroup(group)) {
                    outputs.put(param.getName(), kept.containsKey(param.getName()) ? kept.get(param.getName())
                            : param.isConstant() ? convert(param.getConstantValue(), param.getType()) : null);
                }
            }
            return outputs;
        }

        /** 对话中的文件：用户输入中的 [gaifile]文件 id[/gaifile] 所指的文件（gai_file），每个是 {id, name, url}。 */
        private List<Object> chatFiles() {
            List<Object> files = new ArrayList<>();
            // Each tag must enclose only digits. Ids are looked up one by one, and a file that is
            // not found is skipped.
            java.util.regex.Matcher tag = java.util.regex.Pattern.compile("\\[gaifile](\\d+)\\[/gaifile]").matcher(userInput == null ? "" : userInput);
            while (tag.find()) {
                FileInfo file = FileService.queryFileUrl(Long.parseLong(tag.group(1)), false);
                if (file != null) {
                    files.add(item("id", String.valueOf(file.getId()), "name", file.getName(), "url", file.getFileUrl()));
                }
            }
            return files;
        }

        /** 这个会话中设置过的任务流变量（会话变量、全局变量），下一轮仍取这些值。 */
        private Map<String, Object> keptVariables() {
            String kept = FlowPersistStore.get(context.getChatSessionId(), variablesKey());
            // When nothing is stored yet the result is an empty map, so every variable takes its
            // default.
            return kept == null ? new LinkedHashMap<>() : JSONObject.parseObject(kept);
        }

        private String variablesKey() {
            // Keyed by session and flow id, so each flow keeps its own variables within a session
            // and a new session starts from the defaults.
            return context.getChatSessionId() + "_" + round.getFlowId() + SESSION_VARIABLES_KEY;
        }

        /**
         * 条件分支节点：按顺序取第一个所有条件都成立的条件组，都不成立时是“否则”（最后一个出口）；
         * 输出 case_i 在选中的出口为 "true"，其余为 "false"。
         */
        private Map<String, Object> evaluateBranches(ConditionAction node) {
            List<ConditionNode> groups = node.getConditions();
            int chosen = groups.size();
            // chosen starts at groups.size(), the else exit, and the loop stops at the first group
            // that holds. Example: with two groups and neither holding, chosen is 2 and the three
            // outputs read false, false, true.
            for (int i = 0; i < groups.size() && chosen == groups.size(); i++) {
                if (groupHolds((ConditionGroup) groups.get(i))) {
                    chosen = i;
                }
            }
            Map<String, Object> outputs = new LinkedHashMap<>();
            for (int i = 0; i <= groups.size(); i++) {
                outputs.put(ConditionUtils.getConditionGroupParamName(i), String.valueOf(i == chosen));
            }
            return outputs;
        }

        private boolean groupHolds(ConditionGroup group) {
            // A group with no conditions holds, so it is chosen if reached. The right side is the
            // literal expected value when constValue is true, otherwise another reference given by
            // expectedPath.
            for (JSONObject condition : group.getConditions()) {
                Object left = reference(ParamPathHelper.parseFullPath(condition.getString("paramPath")));
                Object right = Boolean.TRUE.equals(condition.getBoolean("constValue")) ? condition.get("expected")
                        : reference(ParamPathHelper.parseFullPath(condition.getString("expectedPath")));
                if (!compare(left, condition.getString("operator"), right)) {
                    return false;
                }
            }
            return true;
        }

        /** 条件分支节点执行后选中的出口序号；没有执行时为 -1。 */
        private int chosenBranch(ConditionAction node) {
            Map<String, Object> outputs = round.getVariables().get(String.valueOf(node.getId()));
            // Reads the case outputs in order until a name is missing. The first "true" wins,
            // which is the text String.valueOf wrote in evaluateBranches.
            for (int i = 0; outputs != null && outputs.containsKey(ConditionUtils.getConditionGroupParamName(i)); i++) {
                if ("true".equals(outputs.get(ConditionUtils.getConditionGroupParamName(i)))) {
                    return i;
                }
            }
            return -1;
        }

        private boolean hasCondition(Transfer transfer) {
            return transfer.getCondition() != null && transfer.getCondition().getConditionRows() != null
                    && !transfer.getCondition().getConditionRows().isEmpty();
        }

        /** 连线上的条件（旧版）：各行按“并且 / 或者”合起来。 */
        private boolean holds(Condition condition) {
            // Any relation other than OR, null included, combines the rows with AND.
            boolean and = condition.getRelation() != Condition.RelationType.OR;
            for (Condition.Row row : condition.getConditionRows()) {
                Object right = row.getValueType() == Condition.ValueType.PARAM ? reference(row.getRightParamPath()) : row.getText();
                // Stops at the first row that decides the result: under AND a false row returns
                // false, under OR a true row returns true. For example, OR rows false, true give
                // true at the second row.
                if (compare(reference(row.getLeftParamPath()), row.getOperator().name(), right) != and) {
                    return !and;
                }
            }
            return and;
        }

        /**
         * 比较两个值（条件分支和连线条件的比较符）：数值按大小，数组与非数组比较时取数组的长度；包含对数组是含有元素，
         * 对对象是含有键，对文本是含有子串；IN 的右边是数组或逗号分隔的文本。
         */
        private boolean compare(Object left, String operator, Object right) {
            switch (operator) {
                // Any operator string not listed falls to the default case, which compares as
                // less-or-equal.
                case "ISNULL":
                    return isEmpty(left);
                case "ISNOTNULL":
                    return !isEmpty(left);
                case "CONTAINS":
                case "LIKE":
                    return contains(left, right);
                case "NOT_CONTAINS":
                case "NOTLIKE":
                    return !contains(left, right);
                case "IN":
                    // A text right side is split on commas without trimming, so "a,b" contains b
                    // but "a, b" holds " b". Elements are matched through order, so 1 matches "1".
                    return contains(right instanceof List ? right : Arrays.asList(toText(right).split(",")), left);
                case "NOTIN":
                    return !contains(right instanceof List ? right : Arrays.asList(toText(right).split(",")), left);
                case "EQ":
                case "EQUAL":
                    return order(left, right) == 0;
                case "NEQ":
                case "NOTEQUAL":
                    return order(left, right) != 0;
                case "GT":
                case "GREATER":
                    return order(left, right) > 0;
                case "GTE":
                case "GREATEROREQUAL":
                    return order(left, right) >= 0;
                case "LT":
                case "LESS":
                    return order(left, right) < 0;
                default:
                    return order(left, right) <= 0;
            }
        }

        private boolean isEmpty(Object value) {
            // The text test alone is not enough: an empty list prints as [] and an empty map as
            // {}, so both are checked directly. Whitespace-only text does not count as empty.
            return value == null || toText(value).isEmpty() || value instanceof Collection && ((Collection<?>) value).isEmpty()
                    || value instanceof Map && ((Map<?, ?>) value).isEmpty();
        }

        private boolean contains(Object container, Object item) {
            if (container instanceof List) {
                for (Object element : (List<?>) container) {
                    if (order(element, item) == 0) {
                        return true;
                    }
                }
                return false;
            }
            // A map is searched by the item's text as a key. Any other value is compared as text,
            // so 123 contains "2".
            return container instanceof Map ? ((Map<?, ?>) container).containsKey(toText(item)) : toText(container).contains(toText(item));
        }

        private int order(Object left, Object right) {
            // Sizes are used only when exactly one side is a list, so [a, b, c] GT 2 compares 3
            // with 2. Two lists compare as JSON text.
            if (left instanceof List != right instanceof List) {
                left = left instanceof List ? ((List<?>) left).size() : left;
                right = right instanceof List ? ((List<?>) right).size() : right;
            }
            BigDecimal a = number(left);
            BigDecimal b = number(right);
            // Values compare numerically when both parse as numbers, otherwise as text. Null
            // counts as empty text, so null LT "a" holds.
            return a != null && b != null ? a.compareTo(b) : toText(left).compareTo(toText(right));
        }

        private BigDecimal number(Object value) {
            String text = value instanceof Number || value instanceof String ? value.toString().trim() : "";
            // Only plain decimals count: "-3" and "2.50" are numbers, while "1e3", "+1", ".5" and
            // booleans fall back to text comparison.
            return text.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(text) : null;
        }

        /**
         * 设置变量节点（循环内）：把每行引用的值赋给目标变量（循环节点的循环变量）；节点的输入记下赋的值。
         */
        private Map<String, Object> setVariables(SetVariableAction node) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (SetVarMapper mapper : node.getSetParamMap() == null ? new ArrayList<SetVarMapper>() : node.getSetParamMap()) {
                Object value = reference(mapper.getInParamPath());
                NodeParamPath target = mapper.getOutParamPath();
                // The target's map is created when missing. When the target is the enclosing loop
                // block, runBlock reads the value back into its loop variables after the
                // iteration.
                round.getVariables().computeIfAbsent(target.getNodeId(), id -> new LinkedHashMap<>()).put(target.getOutputParamName(), value);
                values.put(target.getOutputParamName(), value);
            }
            return values;
        }

        /**
         * 设置会话变量节点：按行赋值（常量按变量的类型转换，或取引用的值）、追加到数组或清空开始节点上的会话变量、全局变量；
         * 这一轮后面的节点引用新值，值记在会话中，下一轮开始时沿用。节点的输入记下各变量的新值。
         */
        private Map<String, Object> setSessionVariables(SetSessionVariableAction node) {
            Map<String, Object> values = new LinkedHashMap<>();
            Map<String, Object> kept = keptVariables();
            for (SetSessionVarMapper mapper : node.getSetParamMap() == null ? new ArrayList<SetSessionVarMapper>() : node.getSetParamMap()) {
                NodeParamPath variable = mapper.getInParamPath();
                String name = variable.getOutputParamName();
                ParamDefinition definition = null;
                for (String group : VARIABLE_GROUPS) {
                    // The definition is used only for its type when converting a constant. A name
                    // found under session is not looked up again under global.
                    definition = definition != null ? definition : flow.getStart().getParamByName(group, name).orElse(null);
                }
                // A non-empty constant takes precedence over the reference; with neither, the
                // value is null.
                Object value = mapper.getContantValue() != null && !mapper.getContantValue().isEmpty()
                        ? convert(mapper.getContantValue(), definition == null ? null : definition.getType())
                        : mapper.getOutParamPath() == null ? null : reference(mapper.getOutParamPath());
                Map<String, Object> startOutputs = round.getVariables().computeIfAbsent(variable.getNodeId(), id -> new LinkedHashMap<>());
                if (mapper.getVariableOp() == VariableOpEnum.clear) {
                    value = null;
                } else if (mapper.getVariableOp() == VariableOpEnum.append) {
                    // Append copies the current list instead of changing it, so values already
                    // recorded for earlier nodes stay as they were. Example: [1] with [2, 3] gives
                    // [1, 2, 3]. A non-list current value is dropped, so "x" with 5 gives [5].
                    List<Object> list = startOutputs.get(name) instanceof List ? new ArrayList<>((List<?>) startOutputs.get(name)) : new ArrayList<>();
                    if (value instanceof List) {
                        list.addAll((List<?>) value);
                    } else {
                        list.add(value);
                    }
                    value = list;
                }
                // The new value goes into the outputs of the node named by the row's path, so
                // later references in this round see it.
                startOutputs.put(name, value);
                kept.put(name, value);
                values.put(name, value);
            }
            // All kept variables are written once, after every row. WriteMapNullValue keeps
            // cleared variables as explicit nulls in the stored JSON.
            FlowPersistStore.put(context.getChatSessionId(), variablesKey(), JSON.toJSONString(kept, SerializerFeature.WriteMapNullValue));
            return values;
        }

        private Object convert(String text, ParamType type) {
            // With a null type the text is returned unchanged, as in setSessionVariables for a
            // variable without a definition.
            if (text == null || type == null) {
                return text;
            }
            switch (type) {
                case INTEGER:
                    // Blank text becomes null for numbers and JSON types; other bad numbers throw
                    // NumberFormatException and fail the node. Example: " 12 " gives 12L.
                    return text.trim().isEmpty() ? null : Long.valueOf(text.trim());
                case FLOAT:
                    return text.trim().isEmpty() ? null : Double.valueOf(text.trim());
                case BOOLEAN:
                    // Any text other than true, in any case, gives false, and so does blank text.
                    return Boolean.valueOf(text.trim());
                case OBJECT:
                case ARRAY:
                    return text.trim().isEmpty() ? null : JSON.parse(text);
                default:
                    // STRING and DATE stay text.
                    return text;
            }
        }

        /**
         * 大模型节点：提示词中的 {{参数名}} 换成输入，调用模型；一个输出参数时它就是回答，多个时按回答中的 JSON 对象取。
         */
        private Map<String, Object> callLlm(LLMAction node, Map<String, Object> inputs, RoundNodeLLMData llmData) {
            PromptTemplateContent content = node.getPromptTemplateContent();
            String system = render(content == null ? null : content.getSysPrompt(), inputs);
            String user = userPrompt(content == null ? null : content.getUserPrompt(), inputs);
            String reply = chat(node, node.getLlm(), system, user, llmData);
            Map<String, Object> outputs = new LinkedHashMap<>();
            List<ParamDefinition> outputParams = node.getOutputParams();
            // With one output, the whole reply is used even if it is JSON. With several outputs, a
            // reply starting with { is parsed and each output takes its key; a reply that is not
            // JSON gives every output the full text, and malformed JSON fails the node.
            Object parsed = outputParams.size() > 1 && reply.trim().startsWith("{") ? JSON.parse(reply) : null;
            for (ParamDefinition output : outputParams) {
                outputs.put(output.getName(), parsed instanceof Map ? ((Map<?, ?>) parsed).get(output.getName()) : reply);
            }
            return outputs;
        }

        /**
         * 知识库检索：在选择的（动态方式时由上游输出给出的）知识库中检索输入的问题，取相似度不低于设定值的前 topK 条；
         * 每个输出参数（outputList）是这些结果，结构随检索方式（见 kd.ai.gai.core.repo.result）。
         */
        private Map<String, Object> retrieve(RepoAction node, Map<String, Object> inputs) throws IOException {
            // All input values are joined with newlines into one query text.
            String query = joinValues(inputs.values());
            RetrievalConfig config = node.getRetrievalConfig() == null ? new RetrievalConfig() : node.getRetrievalConfig();
            int topK = config.getTopK();
            String type = node.getRepoType();
            List<Map<String, Object>> items = new ArrayList<>();
            if ("select".equals(type) || "dynamic".equals(type)) {
                // Dynamic mode takes the repo ids from the repoMapper parameter through
                // referencedIds.
                items = searchDocuments("select".equals(type) ? node.getRepoList() : referencedIds(node, "repoMapper"), query, topK, config.getMode());
            } else if ("structure".equals(type)) {
                DynamicObject repo = node.getStructureId() == null ? null : BusinessDataServiceHelper.loadSingle(node.getStructureId(), "gai_struct_repo");
                if (repo != null) {
                    for (Map<String, Object> hit : KnowledgeRepoServiceHelper.getDataService().search(repo.getString("reponumber"), query, topK)) {
                        items.add(item("content", hitText(hit), "score", hit.get("score")));
                    }
                }
            } else if ("meta".equals(type)) {
                for (String metaId : node.getMetaIdList() == null ? new ArrayList<String>() : node.getMetaIdList()) {
                    String schema = EntityMetadataCache.getDataEntityTypeById(metaId).getName();
                    for (Map<String, Object> hit : KnowledgeRepoServiceHelper.getDataService().search(schema, query, topK)) {
                        items.add(item("number", hit.get("number"), "name", hit.get("name"), "content", hitText(hit), "score", hit.get("score")));
                    }
                }
            } else if ("universal".equals(type) || "dynamic_universal".equals(type)) {
                List<Long> repoIds = new ArrayList<>();
                if ("universal".equals(type)) {
                    for (UniversalRepoConfig repoConfig : node.getUniversalRepoConfigs() == null ? new ArrayList<UniversalRepoConfig>() : node.getUniversalRepoConfigs()) {
                        repoIds.add(repoConfig.getKmManagerId());
                    }
                } else {
                    repoIds = referencedIds(node, "universalRepoMapper");
                }
                items = searchUniversal(repoIds, query, topK);
            } else {
                throw new IllegalStateException(Errors.notSupportRepoType(type).getMessage());
            }
            List<Map<String, Object>> kept = new ArrayList<>();
            for (Map<String, Object> item : items) {
                // Items without a numeric score, such as document search results, are never
                // filtered out. Others must reach the similarity threshold: at 0.5, a score of 0.7
                // stays and 0.3 goes.
                if (!(item.get("score") instanceof Number) || ((Number) item.get("score")).floatValue() >= config.getSimilarity()) {
                    kept.add(item);
                }
            }
            // Sorted by descending score, with a missing score counted as 0. List.sort is stable,
            // so unscored document chunks keep their discovery order. topK is applied only after
            // all repos are merged.
            kept.sort((a, b) -> Float.compare(score(b), score(a)));
            List<Map<String, Object>> found = kept.subList(0, Math.min(kept.size(), topK));
            Map<String, Object> outputs = new LinkedHashMap<>();
            for (ParamDefinition output : node.getOutputParams()) {
                // Each output gets its own copy of the same result list.
                outputs.put(output.getName(), new ArrayList<>(found));
            }
            return outputs;
        }

        /** 通用知识库（知识库管理的记录）的检索：在各库的知识实体中检索，结果带知识库编码和标题。 */
        private List<Map<String, Object>> searchUniversal(List<Long> repoIds, String query, int topK) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (DynamicObject repo : QueryServiceHelper.query("aikm_knl_manager", "id,number,kmentityid", new QFilter[]{new QFilter("id", "in", repoIds)})) {
                String schema = EntityMetadataCache.getDataEntityTypeById(repo.getString("kmentityid")).getName();
                // Each repo is searched for topK hits, and retrieve trims the merged list. The
                // title falls back to name when a hit has no title field.
                for (Map<String, Object> hit : KnowledgeRepoServiceHelper.getDataService().search(schema, query, topK)) {
                    Object title = hit.containsKey("title") ? hit.get("title") : hit.get("name");
                    items.add(item("content", hitText(hit), "repoNumber", repo.getString("number"), "title", title, "score", hit.get("score")));
                }
            }
            return items;
        }

        /**
         * 问题改写、问题拆分：输入的问题交给所选大模型改写为完整清楚的问题，或拆分为子问题（每行一个，输出为数组）；
         * 选了名词库时，名词库中与问题相关的名词解释一并给模型。
         */
        private Map<String, Object> rewriteQuestion(Action node, List<String> nounRepoIds, String llm, boolean split,
                                                    Map<String, Object> inputs, RoundNodeLLMData llmData) {
            String question = joinValues(inputs.values());
            String user = question;
            List<Long> repoIds = new ArrayList<>();
            for (String repoId : nounRepoIds == null ? new ArrayList<String>() : nounRepoIds) {
                // Noun repo ids must be numeric text; anything else throws and fails the node.
                repoIds.add(Long.valueOf(repoId));
            }
            List<Object> nouns = new ArrayList<>();
            // Up to five noun hits per repo are gathered by searchUniversal and appended after the
            // question, one per line.
            for (Map<String, Object> noun : repoIds.isEmpty() ? new ArrayList<Map<String, Object>>() : searchUniversal(repoIds, question, 5)) {
                nouns.add(noun.get("content"));
            }
            if (!nouns.isEmpty()) {
                user = question + "\n" + ResManager.loadKDString("相关名词：", "FlowEngine_Question_0", "ai-gai-core") + joinValues(nouns);
            }
            String system = split ? ResManager.loadKDString("把用户的问题拆分为独立的子问题，每行一个，只输出子问题。", "FlowEngine_Question_1", "ai-gai-core")
                    : ResManager.loadKDString("把用户的问题改写为意思完整、表述清楚的一个问题，只输出改写后的问题。", "FlowEngine_Question_2", "ai-gai-core");
            String reply = chat(node, llm, system, user, llmData);
            List<String> parts = new ArrayList<>();
            // Blank lines are dropped and lines are trimmed, so the reply "Q1\n\n Q2 " gives [Q1,
            // Q2]. Split nodes, and rewrite outputs declared as ARRAY, get this list; other
            // outputs get the raw reply.
            for (String line : reply.split("\n")) {
                if (!line.trim().isEmpty()) {
                    parts.add(line.trim());
                }
            }
            Map<String, Object> outputs = new LinkedHashMap<>();
            for (ParamDefinition output : node.getOutputParams()) {
                outputs.put(output.getName(), split || output.getType() == ParamType.ARRAY ? parts : reply);
            }
            return outputs;
        }

        /** 动态方式的知识库：参数引用的上游输出（一个或逗号分隔的多个 id）。 */
        private List<Long> referencedIds(Action node, String param) {
            List<Long> ids = new ArrayList<>();
            Object value = resolve(node.getParamByGroup("DEFAULT_GROUP")).get(param);
            // The referenced value may be a list or text. Its JSON text is stripped of brackets,
            // quotes and whitespace, so ["12", "34"] gives 12 and 34, and null gives no ids.
            for (String id : toText(value).replaceAll("[\\[\\]\"\\s]", "").split(",")) {
                if (!id.isEmpty()) {
                    ids.add(Long.valueOf(id));
                }
            }
            return ids;
        }

        /**
         * 文档知识库的检索：向量（按知识库的向量模型与距离类型的集合）、全文，或两者（mix）；结果是分段内容与所在文件。
         */
        private List<Map<String, Object>> searchDocuments(List<Long> repoIds, String query, int topK, String mode) throws IOException {
            // The LinkedHashSet drops chunks found by both searches or in several repos, and keeps
            // vector hits ahead of full-text hits within a repo.
            Set<Long> chunkIds = new LinkedHashSet<>();
            for (Long repoId : repoIds == null ? new ArrayList<Long>() : repoIds) {
                DynamicObject repo = BusinessDataServiceHelper.loadSingle(repoId, "gai_repo_info");
                if (repo == null) {
                    continue;
                }
                // Any mode other than fulltext, including mix and null, runs a vector search.
                // fulltext and mix add full-text hits only for repos with isfulltext set.
                if (!"fulltext".equals(mode)) {
                    LLM llm = LLM.parse(repo.getString("index_method"));
                    VectorMetricType metricType = VectorMetricType.parse(repo.getString("metric_type"));
                    // Embedding runs per repo with that repo's own model and metric, and the
                    // search is limited to that repo's id.
                    chunkIds.addAll(MilvusService.getExecutor(llm, metricType).searchIds(EmbeddingServiceFactory.getExecutor(llm, metricType)
                            .embedding(java.util.Collections.singletonList(query)).getVectorList().get(0),
                            java.util.Collections.singletonList(repoId)));
                }
                if (("fulltext".equals(mode) || "mix".equals(mode)) && repo.getBoolean("isfulltext")) {
                    RepoQueryParam param = new RepoQueryParam();
                    param.setRepoId(repoId);
                    param.setQuery(query);
                    param.setSize(topK);
                    for (RepoFulltextData data : RepoFulltextServiceHelper.getInstance().qurey(param)) {
                        chunkIds.add(data.getChunkId());
                    }
                }
            }
            Map<Long, String> fileNames = new LinkedHashMap<>();
            for (RepoFileVO file : chunkIds.isEmpty() ? new ArrayList<RepoFileVO>() : RepoService.getFilesByChunkIds(new ArrayList<>(chunkIds))) {
                fileNames.put(file.getFileId(), file.getFileName());
            }
            Map<Long, DynamicObject> chunks = new LinkedHashMap<>();
            // Chunks are loaded in one query and then emitted in the order their ids were found;
            // ids without a row are skipped.
            for (DynamicObject chunk : QueryServiceHelper.query("gai_text_chunk", "id,fileid,content", new QFilter[]{new QFilter("id", "in", chunkIds)})) {
                chunks.put(chunk.getLong("id"), chunk);
            }
            List<Map<String, Object>> items = new ArrayList<>();
            for (Long chunkId : chunkIds) {
                DynamicObject chunk = chunks.get(chunkId);
                if (chunk != null) {
                    // Document hits carry no score, so retrieve keeps them whatever the similarity
                    // setting.
                    items.add(item("content", chunk.getString("content"), "fileName", fileNames.get(chunk.getLong("fileid")), "score", null));
                }
            }
            return items;
        }

        /** 一条知识的文本：除 id 和相似度外的各字段值，一行一个。 */
        private String hitText(Map<String, Object> hit) {
            List<Object> values = new ArrayList<>();
            hit.forEach((key, value) -> {
                // Field values are joined with newlines in the map's own order; joinValues skips
                // null values.
                if (!"id".equals(key) && !"score".equals(key)) {
                    values.add(value);
                }
            });
            return joinValues(values);
        }

        private Map<String, Object> item(Object... pairs) {
            Map<String, Object> item = new LinkedHashMap<>();
            // Arguments pair up as key and value, and an odd trailing key is ignored, so item("a",
            // 1, "b") gives {a=1}.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                item.put((String) pairs[i], pairs[i + 1]);
            }
            return item;
        }

        private float score(Map<String, Object> item) {
            // An item without a numeric score sorts as 0.
            return item.get("score") instanceof Number ? ((Number) item.get("score")).floatValue() : 0;
        }

        /**
         * 知识库问答：问题和检索到的知识填入提示词（{{question}}、{{retrievalContent}} 等输入），调用所选大模型；
         * 回答是每个输出参数（answer）的值，设为显示消息时推送到对话中。
         */
        private Map<String, Object> replyFromRepo(RepoReplyAction node, Map<String, Object> inputs, RoundNodeLLMData llmData) {
            RepoReplyConfig config = node.getRepoReplyConfig() == null ? new RepoReplyConfig() : node.getRepoReplyConfig();
            String system = render(config.getSysPrompt(), inputs);
            String user = userPrompt(config.getUserPrompt(), inputs);
            String reply = chat(node, config.getLlm(), system, user, llmData);
            // The reply is pushed before the outputs are built, so it appears in the chat even if
            // a later node fails.
            if (config.isShowMessage()) {
                pushAnswer(reply);
            }
            Map<String, Object> outputs = new LinkedHashMap<>();
            for (ParamDefinition output : node.getOutputParams()) {
                outputs.put(output.getName(), reply);
            }
            return outputs;
        }

        /**
         * 文件解析：输入 files 的每个文件（{id, name, url}；对话中上传的文件按 id 取自文件 gai_file）从附件文件服务
         * （或临时文件）读出，按扩展名取文本：pdf 用 PDFBox，Office 文档用 POI，txt、csv、json 按 UTF-8 文本。
         * 每个输出参数是各文件的名称与内容；显示解析进度时，每个文件开始解析时推送一段思考过程。
         */
        private Map<String, Object> parseFiles(FileParseAction node, Map<String, Object> inputs) throws IOException {
            Object value = inputs.get("files");
            // The files input may be JSON text, a list, or a single file object. Text is parsed
            // first, and null means no files.
            value = value instanceof String ? JSON.parse((String) value) : value;
            List<?> files = value instanceof List ? (List<?>) value : value == null ? new ArrayList<>() : java.util.Collections.singletonList(value);
            List<String> contents = new ArrayList<>();
            for (int index = 0; index < files.size(); index++) {
                // List entries that are not maps are read as JSON objects from their text.
                Map<?, ?> file = files.get(index) instanceof Map ? (Map<?, ?>) files.get(index) : JSON.parseObject(toText(files.get(index)));
                String name = file.get("name") == null ? "" : String.valueOf(file.get("name"));
                String path = file.get("url") == null ? null : String.valueOf(file.get("url"));
                String id = file.get("id") == null ? "" : String.valueOf(file.get("id"));
                // A numeric id is looked up among stored files. If the file is found, its URL
                // replaces the given one, and its name is used only when none was given.
                FileInfo saved = id.matches("\\d+") ? FileService.queryFileUrl(Long.parseLong(id), false) : null;
                if (saved != null) {
                    name = name.isEmpty() ? saved.getName() : name;
                    path = saved.getFileUrl();
                }
                if (node.isShowProgress()) {
                    PushMsgService.pushStreamThinkChat(context, round.getRoundId(), String.valueOf(round.getFlowId()), index,
                            ResManager.loadKDString("正在解析文件：%s", "FlowEngine_File_0", "ai-gai-core", name), true, null);
                }
                // Each entry is the file name, a newline, then the file's text. Any failure fails
                // the whole node, so there are no partial outputs.
                contents.add(name + "\n" + fileText(name, path));
            }
            Map<String, Object> outputs = new LinkedHashMap<>();
            for (ParamDefinition output : node.getOutputParams()) {
                outputs.put(output.getName(), contents);
            }
            return outputs;
        }

        private String fileText(String name, String path) throws IOException {
            // The attachment service is tried first; only a path containing id= falls back to the
            // temporary file cache.
            InputStream found = path == null ? null : FileServiceFactory.getAttachmentFileService().getInputStream(path);
            if (found == null && path != null && path.contains("id=")) {
                found = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(path);
            }
            if (found == null) {
                throw new IOException(ResManager.loadKDString("文件不存在：%s", "FlowEngine_File_1", "ai-gai-core", name));
            }
            // The extension is the text after the last dot, lower-cased, so Report.PDF gives pdf;
            // a name without a dot is used whole.
            String type = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            // try-with-resources closes the stream on every path, including the unsupported-type
            // exception below.
            try (InputStream in = found) {
                if ("pdf".equals(type) || RepoChunkTask.OFFICE_TYPES.contains(type) || Arrays.asList("txt", "csv", "json").contains(type)) {
                    return RepoChunkTask.text(in, type);
                }
            }
            throw new IOException(ResManager.loadKDString("不支持的文件类型：%s", "FlowEngine_File_2", "ai-gai-core", name));
        }

        /** 节点调用大模型（经智能体工具包），节点设置的对话历史在提问之前；记下提示、回答和 token，作为这一轮 trace 的 step。 */
        private String chat(Action node, String llm, String system, String user, RoundNodeLLMData llmData) {
            long begin = System.currentTimeMillis();
            // History goes between the system prompt and the question, both in the recorded
            // messages and in the model's memory.
            List<Map<String, String>> history = history(node);
            boolean hasSystem = system != null && !system.trim().isEmpty();
            List<Map<String, String>> messages = new ArrayList<>();
            if (hasSystem) {
                messages.add(message("system", system));
            }
            messages.addAll(history);
            messages.add(message("user", user));
            List<Message> memory = new ArrayList<>();
            for (Map<String, String> turn : history) {
                // Memory roles come from the role text: user becomes USER, and anything else
                // becomes AI.
                memory.add(new Message("user".equals(turn.get("role")) ? Message.Type.USER : Message.Type.AI, turn.get("content")));
            }
            AIMessage reply = MindStack.llmBuilder().model(llm).system(hasSystem ? system : null).memory(memory).build().generate(user);
            // Prompt and completion tokens are summed and added to the round's total.
            long tokens = (long) reply.getPromptTokens() + reply.getCompletionTokens();
            round.addCostToken(tokens);
            // The recorded messages end with the user prompt; node_history reads that last entry
            // back as the question of each earlier turn.
            llmData.setLlmData(JSON.toJSONString(messages));
            llmData.setOutputMessage(reply.getText());
            llmData.setCostToken(String.valueOf(tokens));
            JSONObject request = new JSONObject();
            request.put("messages", messages);
            JSONObject metadata = new JSONObject();
            metadata.put("flowId", round.getFlowId());
            metadata.put("logId", String.valueOf(node.getId()));
            metadata.put("nodeName", node.getName());
            Map<String, Object> step = TraceUtil.step(kd.ai.gai.core.trace.constant.Constant.StepType.LLM.getType(), llm, request.toJSONString(), reply.getText(), tokens, begin, metadata);
            step.put("gptprocessnodeid", (long) node.getId());
            step.put("gptprocessnodename", node.getName());
            steps.add(step);
            return reply.getText();
        }

        /**
         * 节点设置的带入模型的对话历史（大模型、自然语言查询、知识库问答、问题改写节点），没有设置或未开启时为空。
         */
        private List<Map<String, String>> history(Action node) {
            LLMUserChatHistoryConfig config = node instanceof LLMAction ? ((LLMAction) node).getLLMUserChatHistory()
                    : node instanceof BillNLQueryAction ? ((BillNLQueryAction) node).getLLMUserChatHistory() : null;
            if (config != null) {
                // LLM nodes and natural-language query nodes share one history config type.
                // Knowledge repo reply nodes and question rewrite nodes use their own fields, with
                // the context source given as a code.
                return history(node, config.getOpenUserChatHistory(), config.getContextSource(), config.getUserChatHistoryCount(), config.getSessionVariableName());
            }
            RepoReplyConfig reply = node instanceof RepoReplyAction ? ((RepoReplyAction) node).getRepoReplyConfig() : null;
            if (reply != null) {
                return history(node, reply.isEnableChatMsg(), LLMContextSource.getByCode(reply.getContextSource()), reply.getRememberCount(), reply.getSessionVariableName());
            }
            if (node instanceof QuestionRewriteAction) {
                QuestionRewriteAction rewrite = (QuestionRewriteAction) node;
                return history(node, rewrite.isHistoryRewrite(), LLMContextSource.getByCode(rewrite.getContextSource()), rewrite.getRememberCount(), rewrite.getSessionVariableName());
            }
            return new ArrayList<>();
        }

        /**
         * 最近 count 轮（没有设定时全部）的对话历史：本节点在这个会话此前各次调用的提问和回答（node_history），
         * 任务流此前各轮的用户输入和回答（process_history），或会话变量的值（session_variable_history：与 system.chat_history 同样的各条）。
         */
        private List<Map<String, String>> history(Action node, boolean open, LLMContextSource source, BigDecimal count, String variable) {
            List<List<Map<String, String>>> turns = new ArrayList<>();
            if (open && source == LLMContextSource.node_history) {
                for (RoundContext earlier : earlierRounds(true)) {
                    List<RoundNodeData> datas = earlier.getNodeData(String.valueOf(node.getId()));
                    for (RoundNodeData data : datas == null ? new ArrayList<RoundNodeData>() : datas) {
                        RoundNodeLLMData llm = data.getLlmNodeData();
                        // Only calls that succeeded and recorded their messages become turns: the
                        // last message sent is the question, and the model's output is the answer.
                        if (llm != null && llm.getLlmData() != null && data.getErrorMessage() == null) {
                            List<JSONObject> sent = JSON.parseArray(llm.getLlmData(), JSONObject.class);
                            turns.add(Arrays.asList(message("user", sent.get(sent.size() - 1).getString("content")), message("assistant", llm.getOutputMessage())));
                        }
                    }
                }
            } else if (open && source == LLMContextSource.process_history) {
                for (String[] turn : roundTurns(true)) {
                    turns.add(Arrays.asList(message("user", turn[0]), message("assistant", turn[1])));
                }
            } else if (open && source == LLMContextSource.session_variable_history) {
                Map<String, Object> start = round.getVariables().get(String.valueOf(flow.getStart().getId()));
                Object value = start == null ? null : start.get(variable);
                value = value instanceof String && ((String) value).trim().startsWith("[") ? JSON.parse((String) value) : value;
                for (Object item : value instanceof List ? (List<?>) value : new ArrayList<>()) {
                    String role = item instanceof Map ? String.valueOf(((Map<?, ?>) item).get("role")) : "";
                    String content = item instanceof Map ? toText(((Map<?, ?>) item).get("content")) : "";
                    // A turn starts at each user message (role 0 or user), and an assistant
                    // message before any user message opens its own turn. Example: roles 0, 1, 0
                    // give the turns [user, assistant] and [user]. Other roles are ignored.
                    if ("0".equals(role) || "user".equals(role) || turns.isEmpty() && ("1".equals(role) || "assistant".equals(role))) {
                        turns.add(new ArrayList<>());
                    }
                    if ("0".equals(role) || "user".equals(role)) {
                        turns.get(turns.size() - 1).add(message("user", content));
                    } else if ("1".equals(role) || "assistant".equals(role)) {
                        turns.get(turns.size() - 1).add(message("assistant", content));
                    }
                }
            }
            // count keeps the latest turns: with 5 full turns and count 2, the last 2 turns give 4
            // messages. A count of 0 or less keeps none, and null keeps all.
            int keep = count == null ? turns.size() : Math.max(0, Math.min(turns.size(), count.intValue()));
            List<Map<String, String>> messages = new ArrayList<>();
            turns.subList(turns.size() - keep, turns.size()).forEach(messages::addAll);
            return messages;
        }

        /** 开始节点的 system.chat_history：这个会话此前各轮的用户输入（role 0）和回答（role 1）。 */
        private List<Map<String, Object>> chatHistory() {
            List<Map<String, Object>> items = new ArrayList<>();
            for (String[] turn : roundTurns(false)) {
                // Roles are the numbers 0 and 1, which session_variable_history accepts when a
                // variable holds this history.
                items.add(item("role", 0, "content", turn[0]));
                items.add(item("role", 1, "content", turn[1]));
            }
            return items;
        }

        /** 这个会话此前完成的各轮（onlyThisFlow 时只取这个任务流的）的用户输入和回答（结束节点的输出）。 */
        private List<String[]> roundTurns(boolean onlyThisFlow) {
            List<String[]> turns = new ArrayList<>();
            Map<Long, Flow> flows = new LinkedHashMap<>();
            flows.put(round.getFlowId(), flow);
            for (RoundContext earlier : earlierRounds(onlyThisFlow)) {
                // Each flow is loaded once per id, and the current flow is seeded so it is not
                // reloaded. A flow that cannot be loaded gives null, and its rounds are skipped.
                Flow earlierFlow = flows.computeIfAbsent(earlier.getFlowId(), FlowEngine::loadFlow);
                Map<String, Object> start = earlierFlow == null ? null : earlier.getVariables().get(String.valueOf(earlierFlow.getStart().getId()));
                Map<String, Object> end = earlierFlow == null ? null : earlier.getVariables().get(String.valueOf(earlierFlow.getEnd().getId()));
                if (start != null && end != null) {
                    // A round counts only if both its start node and its end node stored outputs.
                    // A start node without system.user_input gives empty question text.
                    turns.add(new String[]{toText(start.get("system.user_input")), answerText(end)});
                }
            }
            return turns;
        }

        /** 这个会话此前完成的各轮，不含这一轮。 */
        private List<RoundContext> earlierRounds(boolean onlyThisFlow) {
            List<RoundContext> rounds = new ArrayList<>();
            for (RoundContext earlier : RoundContext.listOfSession(context.getChatSessionId())) {
                // Only COMPLETED rounds count, so paused, stopped or failed rounds add no history.
                if (!earlier.getRoundId().equals(round.getRoundId()) && earlier.getStatus() == RoundExecutionStatus.COMPLETED
                        && (!onlyThisFlow || earlier.getFlowId() == round.getFlowId())) {
                    rounds.add(earlier);
                }
            }
            return rounds;
        }

        /** 结束节点的输出作为回答的文本：只有一个输出时是它的值，否则是输出的 JSON。 */
        private String answerText(Map<String, Object> outputs) {
            // Example: {answer: "hi"} gives hi, {n: 3} gives 3, {a: 1, b: 2} gives {"a":1,"b":2},
            // and an empty map gives {}.
            Object text = outputs.size() == 1 ? outputs.values().iterator().next() : outputs;
            return text instanceof String ? (String) text : JSON.toJSONString(text);
        }

        private Map<String, String> message(String role, String content) {
            Map<String, String> message = new LinkedHashMap<>();
            message.put("role", role);
            message.put("content", content);
            return message;
        }

        /** 用户提示词：模板中的 {{参数名}} 换成输入；没有模板（或为空）时是各输入的值。 */
        private String userPrompt(String template, Map<String, Object> inputs) {
            String user = render(template, inputs);
            // A template that renders to blank text also falls back to the inputs, one value per
            // line.
            return user == null || user.trim().isEmpty() ? joinValues(inputs.values()) : user;
        }

        private String render(String template, Map<String, Object> inputs) {
            if (template == null) {
                return null;
            }
            String text = template;
            for (Map.Entry<String, Object> input : inputs.entrySet()) {
                // Plain text replacement in input order. Placeholders without a matching input
                // stay as written, and null values render as empty text.
                text = text.replace("{{" + input.getKey() + "}}", toText(input.getValue()));
            }
            return text;
        }

        /**
         * 代码节点：脚本的 main($input) 返回值按输出参数名取；只有一个输出参数且返回的不是对象时它就是返回值。
         */
        private Map<String, Object> runCode(CodeAction node, Map<String, Object> inputs) throws Exception {
            IScriptGenerator generator = ScriptGeneratorFactory.getGenerator(node.getLanguage());
            // Syntax is validated before anything runs, and a syntax error message fails the node.
            String syntaxError = generator.validateSyntax(node.getCode());
            if (syntaxError != null) {
                throw new IllegalStateException(syntaxError);
            }
            // The shared engine context is copied, so $input and the log list are added for this
            // run only, without touching the shared map.
            Map<String, Object> scriptCtx = new LinkedHashMap<>(Constant.ENGINE.scriptCtx);
            scriptCtx.put("$input", inputs);
            scriptCtx.put("__log_content", new ArrayList<>());
            Object result = generator.executeScript(generator.generateScript(node, node.getCode()), scriptCtx);
            Map<String, Object> outputs = new LinkedHashMap<>();
            List<ParamDefinition> outputParams = node.getOutputParams();
            for (ParamDefinition output : outputParams) {
                // A map result is read by output name. A non-map result goes to the single output;
                // with several outputs, they all get null.
                outputs.put(output.getName(), result instanceof Map ? ((Map<?, ?>) result).get(output.getName())
                        : outputParams.size() == 1 ? result : null);
            }
            return outputs;
        }

        /**
         * 提问用户：问题和选项推送到对话，等待的回答记在会话缓存和持久化存储中，这一轮暂停。
         */
        private void askUser(Action node, Map<String, Object> inputs) {
            AskUserCallbackMessage callback = new AskUserCallbackMessage();
            callback.setChatSessionId(context.getChatSessionId());
            callback.setAssistantRoundId(round.getRoundId());
            callback.setFlowId(round.getFlowId());
            callback.setNodeId(node.getId());
            // The question is the node's input values joined by newlines.
            callback.setQuestion(joinValues(inputs.values()));
            // Options come from the optionParams group. List values are flattened with each item
            // as text, and null values are skipped.
            for (Object option : resolve(node.getParamByGroup("optionParams")).values()) {
                if (option instanceof List) {
                    ((List<?>) option).forEach(o -> callback.getOptions().add(toText(o)));
                } else if (option != null) {
                    callback.getOptions().add(toText(option));
                }
            }
            String json = JSON.toJSONString(callback);
            String key = context.getChatSessionId() + ASK_USER_KEY;
            // Stored in both places: run checks the cache first and falls back to
            // FlowPersistStore.
            FlowCacheData.putCache(context.getChatSessionId(), key, json);
            FlowPersistStore.put(context.getChatSessionId(), key, json);
            Map<String, Object> card = new LinkedHashMap<>();
            // The card's id is the chat session id.
            card.put("id", context.getChatSessionId());
            card.put("question", callback.getQuestion());
            card.put("options", callback.getOptions());
            PushMsgService.pushResult(context, ResultActionType.askUser.name(), card);
        }

        private void pushAnswer(String text) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("taskId", round.getRoundId());
            data.put("flowId", String.valueOf(round.getFlowId()));
            data.put("message", text);
            // Each pushed answer is sent as one finished stream message, with the round id as its
            // task id.
            data.put("finish", true);
            PushMsgService.pushResult(context, ResultActionType.streamChat.name(), data);
        }

        /**
         * 自定义操作：创建配置的类，以动作名和文本入参调用；前端操作（IGPTFormAction）在对话的业务页面上执行。结果是节点的输出。
         */
        private Map<String, Object> invokeAction(JavaPluginAction node, Map<String, Object> inputs) throws ReflectiveOperationException {
            Map<String, String> params = new LinkedHashMap<>();
            for (Map.Entry<String, Object> input : inputs.entrySet()) {
                // Inputs become text for the action: strings as they are, other values as JSON,
                // and nulls stay null.
                params.put(input.getKey(), input.getValue() == null ? null : toText(input.getValue()));
            }
            // The class needs a no-argument constructor. A class that implements neither action
            // interface fails with a ClassCastException, which fails the node.
            Object action = Class.forName(node.getServiceName()).getDeclaredConstructor().newInstance();
            Map<String, String> result = action instanceof IGPTFormAction
                    ? ((IGPTFormAction) action).invokeAction(context.getBizPageId(), node.getAction(), params)
                    : ((IGPTAction) action).invokeAction(node.getAction(), params);
            // The result map is copied so the node's outputs are its own map; a null result gives
            // no outputs.
            return result == null ? new LinkedHashMap<>() : new LinkedHashMap<>(result);
        }

        /**
         * 前端操作在后台的一轮中执行时，业务页面收集的前端动作不随页面自己的请求返回：动作和继续这一轮的消息缓存在对话页面上，
         * 推送转发请求（javaAction 及两个缓存键），这一轮等待；对话页面转发回来时重放动作，任务流继续。页面没有动作时不转发。
         */
        private boolean forwardPageActions(Action node) {
            IFormView page = SessionManager.getCurrent().getViewNoPlugin(context.getBizPageId());
            List<Object> actions = page == null ? null : page.getActionResult();
            if (actions == null || actions.isEmpty()) {
                return false;
            }
            ForwardMessage message = new ForwardMessage();
            message.setChatSessionId(context.getChatSessionId());
            message.setAssistantRoundId(round.getRoundId());
            message.setFlowId(round.getFlowId());
            message.setNodeId(node.getId());
            Map<String, Object> request = new LinkedHashMap<>();
            request.put("type", ForwardType.javaAction.name());
            // Both keys include the round id and node id, so forwards from different rounds or
            // nodes do not overwrite each other on the chat page.
            request.put("actionKey", round.getRoundId() + "_" + node.getId() + "_actions");
            request.put("forwardMsgKey", round.getRoundId() + "_" + node.getId() + "_forwardMsg");
            IPageCache chatPage = SessionManager.getCurrent().getPageCache(context.getPageId());
            chatPage.put((String) request.get("actionKey"), SerializationUtils.toJsonString(actions));
            chatPage.put((String) request.get("forwardMsgKey"), JSON.toJSONString(message));
            // The actions were serialized into the cache before the list is cleared, so the cached
            // copy keeps them.
            actions.clear();
            PushMsgService.pushResult(context, ResultActionType.forward.name(), request);
            return true;
        }

        /** 单据查询的过滤条件：每个输入参数是一个过滤字段（名称是字段路径，比较符在参数的自定义属性中，默认等于）。 */
        private List<QFilter> inputFilters(BillQueryAction node, Map<String, Object> inputs) {
            List<QFilter> filters = new ArrayList<>();
            for (ParamDefinition param : node.getInputParams()) {
                Map<String, String> custom = param.getCustomProperties();
                // The operator is stored in the custom properties with the parameter's own name as
                // the key.
                String operator = custom == null || custom.get(param.getName()) == null ? "=" : custom.get(param.getName());
                filters.add(filter(param.getName(), operator, inputs.get(param.getName())));
            }
            return filters;
        }

        /**
         * 自然语言查询的过滤条件：用户提示词中的 {{参数名}} 换成输入（没有提示词时是输入本身），系统提示词后附可过滤的字段，调用模型；
         * 回答中的 JSON 是过滤条件：对象是"字段: 值"（等于），数组的每项是 {field, operator, value}。
         */
        private List<QFilter> nlFilters(BillNLQueryAction node, Map<String, Object> inputs, RoundNodeLLMData llmData) {
            QueryEntityConfig config = node.getQueryENtityConfig() == null ? new QueryEntityConfig() : node.getQueryENtityConfig();
            String user = userPrompt(config.getUserPrompt(), inputs);
            StringBuilder system = new StringBuilder(config.getSysPrompt() == null ? "" : render(config.getSysPrompt(), inputs));
            for (Var var : node.getFilterList() == null ? new ArrayList<Var>() : node.getFilterList()) {
                // Each filterable field is described on its own line as name (type) description.
                system.append('\n').append(var.getName()).append(" (").append(var.getType()).append(") ").append(var.getDesc() == null ? "" : var.getDesc());
            }
            String reply = chat(node, config.getLlm(), system.toString(), user, llmData);
            // Everything from the first [ or { to the end is removed, so the remaining length is
            // the index of that bracket. Example: Filters: {"a":1} gives 9, and parsing starts
            // there. A reply with no bracket gives no filters.
            int from = reply.replaceAll("(?s)[\\[{].*", "").length();
            Object parsed = from < reply.length() ? JSON.parse(reply.substring(from)) : null;
            List<QFilter> filters = new ArrayList<>();
            if (parsed instanceof Map) {
                ((Map<?, ?>) parsed).forEach((field, value) -> filters.add(filter(String.valueOf(field), "=", value)));
            } else if (parsed instanceof List) {
                for (Object item : (List<?>) parsed) {
                    JSONObject condition = (JSONObject) item;
                    String operator = condition.getString("operator");
                    // Each array item must be a JSON object with field, operator and value; a
                    // missing operator means equals.
                    filters.add(filter(condition.getString("field"), operator == null ? "=" : operator, condition.get("value")));
                }
            }
            return filters;
        }

        /**
         * 单据查询：按过滤条件查询元数据中选的字段；按用户权限查询时加上用户的数据权限。结果集的每行按字段路径成对象；
         * 查询失败时状态为 false，错误消息是失败原因。
         */
        private Map<String, Object> queryBill(BillQueryAction node, List<QFilter> filters) {
            DynamicObject entity = entityObject(node.getBillId());
            // Without a bos_entityobject record, the configured id is used directly as the entity
            // number.
            String number = entity == null ? node.getBillId() : entity.getString("number");
            // Data permission applies unless the setting is the text false, so an unset permission
            // also restricts the query by the current user.
            if (!"false".equalsIgnoreCase(node.getPermission())) {
                QFilter rule = PermissionServiceHelper.getDataPermission(RequestContext.get().getCurrUserId(),
                        entity == null ? null : entity.getString("bizappid"), number);
                if (rule != null) {
                    filters.add(rule);
                }
            }
            List<String> fields = new ArrayList<>();
            DataSourceMetadata metadata = node.getMetaData() == null ? null : JSON.parseObject(node.getMetaData(), DataSourceMetadata.class);
            for (FieldInfo info : metadata == null || metadata.getFieldInfoList() == null ? new ArrayList<FieldInfo>() : metadata.getFieldInfoList()) {
                // Only fields of this entity, matched by number ignoring case, are selected; when
                // there are none, only id is queried.
                if (number.equalsIgnoreCase(info.getEntityNumber()) && info.getPlainFieldList() != null) {
                    info.getPlainFieldList().forEach(field -> fields.add(field.getFieldId()));
                }
            }
            if (fields.isEmpty()) {
                fields.add("id");
            }
            Map<String, Object> outputs = new LinkedHashMap<>();
            List<String> texts = new ArrayList<>();
            filters.forEach(f -> texts.add(f.toString()));
            // The filter text lists the conditions, including any permission rule, joined with
            // AND.
            outputs.put("filter", String.join(" AND ", texts));
            outputs.put("metaData", node.getMetaData());
            List<Object> result = new ArrayList<>();
            try {
                for (DynamicObject row : QueryServiceHelper.query(number, String.join(",", fields), filters.toArray(new QFilter[0]))) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    for (String field : fields) {
                        Map<String, Object> owner = item;
                        String[] path = field.split("\\.");
                        for (int i = 0; i < path.length - 1; i++) {
                            // Dotted field ids build nested maps, so org.name gives {org: {name:
                            // value}}.
                            owner = (Map<String, Object>) owner.computeIfAbsent(path[i], k -> new LinkedHashMap<String, Object>());
                        }
                        owner.put(path[path.length - 1], row.get(field));
                    }
                    result.add(item);
                }
                outputs.put("status", true);
                outputs.put("message", "");
            } catch (RuntimeException e) {
                outputs.put("status", false);
                outputs.put("message", e.getMessage() == null ? e.toString() : e.getMessage());
            }
            outputs.put("result", result);
            outputs.put("count", result.size());
            return outputs;
        }

        /** 一个过滤条件：为空、不为空不取值；在范围内的文本按逗号分成多个值；包含的值两边加 %（值中已有 % 时照用）。 */
        private QFilter filter(String field, String operator, Object value) {
            // Operators are trimmed and lower-cased before the checks below, so an operator ending
            // in null, in or like gets the same handling whatever its case.
            operator = operator.trim().toLowerCase();
            if (operator.endsWith("null")) {
                return new QFilter(field, operator, null);
            }
            // Example: in with "1,2" gives ["1", "2"], and like with abc gives %abc%, while a%c is
            // passed as it is. A non-text in value is left as given.
            if (operator.endsWith("in") && value instanceof String) {
                value = java.util.Arrays.asList(((String) value).split(","));
            } else if (operator.endsWith("like") && !String.valueOf(value).contains("%")) {
                value = "%" + value + "%";
            }
            return new QFilter(field, operator, value);
        }

        /** 业务对象（bos_entityobject）的编码和所属应用，没有时为 null。 */
        private DynamicObject entityObject(String id) {
            return QueryServiceHelper.queryOne("bos_entityobject", "number, bizappid", new QFilter("id", "=", id).toArray());
        }

        /**
         * 单据保存：输入参数是业务对象的字段（名称是字段路径，空值不写）；输入 id 的单据存在时修改它，否则新建，经业务对象的保存操作保存。
         * 输出状态、错误信息和保存的单据（id、单据编号）。
         */
        private Map<String, Object> saveBill(BillSaveAction node, Map<String, Object> inputs) {
            DynamicObject entity = entityObject(node.getBizId());
            String number = entity == null ? node.getBizId() : entity.getString("number");
            Object id = inputs.get("id");
            // A missing id, or an id with no stored bill, creates a new bill instead.
            DynamicObject bill = id == null ? null : BusinessDataServiceHelper.loadSingle(id, number);
            if (bill == null) {
                bill = BusinessDataServiceHelper.newDynamicObject(number);
            }
            for (Map.Entry<String, Object> input : inputs.entrySet()) {
                // Null inputs never overwrite fields, and id is used only for the lookup.
                if (!"id".equals(input.getKey()) && input.getValue() != null) {
                    bill.set(input.getKey(), input.getValue());
                }
            }
            OperationResult result = SaveServiceHelper.saveOperate(number, new DynamicObject[]{bill}, OperateOption.create());
            List<String> errors = errors(result);
            Map<String, Object> data = new LinkedHashMap<>();
            if (result.isSuccess()) {
                data.put("id", bill.getPkValue());
                // The bill number is read from billno when the type has that property, otherwise
                // from number, otherwise it is null.
                String billNo = bill.getDynamicObjectType().getProperty("billno") != null ? "billno" : "number";
                data.put("billNo", bill.getDynamicObjectType().getProperty(billNo) == null ? null : bill.getString(billNo));
            }
            Map<String, Object> outputs = new LinkedHashMap<>();
            outputs.put("message", String.join("\n", errors));
            outputs.put("status", result.isSuccess());
            outputs.put("data", data);
            return outputs;
        }

        /**
         * 工具节点：开启批量时对批量输入的每个元素调用一次（节点内以 "参数名[index]"、"index" 引用当前元素），输出是各次输出的数组；
         * 否则以入参调用一次。
         */
        private Map<String, Object> callTool(ToolAction node, Map<String, Object> inputs) throws Exception {
            if (!node.isEnableBatch()) {
                return runTool(node, inputs);
            }
            String nodeId = String.valueOf(node.getId());
            // Batch inputs are resolved once. The inputs that runNode resolved earlier are not
            // used in batch mode, because each iteration resolves the input group again.
            Map<String, Object> arrays = resolve(node.getParamByGroup("BATCH_INPUT_GROUP"));
            Map<String, Object> outputs = new LinkedHashMap<>();
            node.getOutputParams().forEach(output -> outputs.put(output.getName(), new ArrayList<>()));
            for (int index = 0; index < batchSize(arrays); index++) {
                // The current items are stored under the tool node's own id, so its inputs can
                // reference nodeId.name[index] and nodeId.index. runNode later replaces them with
                // the collected outputs.
                round.getVariables().put(nodeId, batchItems(arrays, index));
                runTool(node, resolve(node.getParamByGroup(node.getInputParamGroup()))).forEach((name, value) -> ((List<Object>) outputs.get(name)).add(value));
            }
            return outputs;
        }

        /**
         * 调用工具，如工具页的测试：自定义操作以动作名和入参调用配置的类，外部 MCP 向 MCP 服务调用所选的工具，RESTful API 请求所选接口的地址，系统 OpenAPI 请求 API 的地址。
         * 应答是对象时输出按参数名取，只有一个输出参数时它就是应答。调用失败时节点出错。
         */
        private Map<String, Object> runTool(ToolAction node, Map<String, Object> inputs) throws Exception {
            DynamicObject tool = BusinessDataServiceHelper.loadSingle(node.getToolId(), "gai_tool");
            ToolConstant.ToolType type = tool == null ? null : ToolConstant.ToolType.fromType(tool.getString("tool_type"));
            BaseResult result;
            if (type == ToolConstant.ToolType.COSMIC_ACTION) {
                // Action tools take their configuration, output parameters and config parameters
                // from the tool record's config_tag.
                JSONObject config = JSON.parseObject(tool.getString("config_tag"));
                result = CosmicActionService.call(config, new JSONObject(inputs), config.getJSONArray("outputParams"), config.getJSONArray("configParams"),
                        context, 0L, flow.getId());
            } else {
                Pair<ToolDefinition, ToolOperation> operation = new ToolProviderImpl().getToolOperation(node.getToolId(), node.getOperationId());
                if (type == ToolConstant.ToolType.MCP_TOOL) {
                    BaseAPI api = new BaseAPI();
                    api.setToolId(node.getToolId());
                    api.setOperationId(node.getOperationId());
                    api.setToolParams(new JSONObject(inputs));
                    api.setToolType(type);
                    result = MCPService.getService().callApi(operation.getA().getConfigTag(), api);
                    // An MCP reply flagged isError fails the node, with its content as the
                    // message.
                    if (((JSONObject) result.getData()).getBooleanValue("isError")) {
                        throw new IllegalStateException(JSON.toJSONString(((JSONObject) result.getData()).get("content")));
                    }
                } else if (type == ToolConstant.ToolType.RESTFUL_API || type == ToolConstant.ToolType.INTERNAL_MCP) {
                    if (type == ToolConstant.ToolType.INTERNAL_MCP) {
                        // 系统 OpenAPI：请求接口（openapi_apilist 中编码为 operationId 的 API）登记的地址
                        DynamicObject api = QueryServiceHelper.queryOne("openapi_apilist", "urlformat", new QFilter[] {new QFilter("number", "=", node.getOperationId())});
                        // The registered URL is written into the tool definition's config under
                        // url before the request is built.
                        operation.getA().setConfigTag(JSON.parseObject(operation.getA().getConfigTag()).fluentPut("url", api.getString("urlformat")).toJSONString());
                    }
                    Map<String, String> values = new LinkedHashMap<>();
                    // REST requests get text values: non-strings as JSON, and nulls stay null.
                    inputs.forEach((name, value) -> values.put(name, value == null ? null : toText(value)));
                    ToolExecutionRequest request = new ToolExecutionRequest();
                    request.setDefinition(operation.getA());
                    request.setOperation(operation.getB());
                    request.setInputValues(values);
                    result = ((RestfulApiToolHandler) ToolRegistry.getHandler(type)).exec(request);
                } else {
                    throw new IllegalStateException(ResManager.loadKDString("暂不支持的工具类型%1$s", "FlowEngine_3", "ai-gai-core", node.getToolType()));
                }
            }
            // Any error code other than success fails the node with the tool's message.
            if (!BaseResult.SUCCESS.equals(result.getErrCode())) {
                throw new IllegalStateException(result.getErrMsg());
            }
            Map<String, Object> outputs = new LinkedHashMap<>();
            List<ParamDefinition> outputParams = node.getOutputParams();
            for (ParamDefinition output : outputParams) {
                Object data = result.getData();
                // Example: a single output named result gets 5 from data {result: 5}, but gets the
                // whole map from data {x: 1}. With several outputs each takes its own key, and
                // non-map data goes to every output.
                outputs.put(output.getName(), data instanceof Map && (outputParams.size() > 1 || ((Map<?, ?>) data).containsKey(output.getName()))
                        ? ((Map<?, ?>) data).get(output.getName()) : data);
            }
            return outputs;
        }

        /** 操作结果的错误和校验信息；没有时是取消的原因。 */
        private List<String> errors(OperationResult result) {
            List<String> errors = new ArrayList<>();
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                errors.add(info.getMessage());
            }
            // The general message is added only for a failure that has no detailed messages.
            if (errors.isEmpty() && !result.isSuccess() && result.getMessage() != null) {
                errors.add(result.getMessage());
            }
            return errors;
        }

        /**
         * 单据操作：对输入 ids（数组或逗号分隔的文本）的单据执行所选的操作。输出状态、错误信息、成功和失败的单据 id。
         */
        private Map<String, Object> operateBill(BillOperateAction node, Map<String, Object> inputs) {
            DynamicObject entity = entityObject(node.getBizBill());
            String number = entity == null ? node.getBizBill() : entity.getString("number");
            Object value = inputs.get("ids");
            List<String> ids = new ArrayList<>();
            // ids may be a list or comma-separated text; each item is trimmed text.
            for (Object id : value instanceof List ? (List<?>) value : value == null ? new ArrayList<>() : java.util.Arrays.asList(toText(value).split(","))) {
                ids.add(toText(id).trim());
            }
            OperationResult result = OperationServiceHelper.executeOperate(node.getBizOperate(), number, ids.toArray(), OperateOption.create());
            List<String> successIds = new ArrayList<>();
            result.getSuccessPkIds().forEach(id -> successIds.add(String.valueOf(id)));
            List<String> errorIds = new ArrayList<>(ids);
            // Failures are found by subtraction: ids "1, 2" with successful id 1 give errorIds [2]
            // and status false.
            errorIds.removeAll(successIds);
            Map<String, Object> outputs = new LinkedHashMap<>();
            outputs.put("status", result.isSuccess() && errorIds.isEmpty());
            outputs.put("message", String.join("\n", errors(result)));
            outputs.put("successIds", successIds);
            outputs.put("errorIds", errorIds);
            return outputs;
        }

        private String joinValues(Collection<Object> values) {
            List<String> texts = new ArrayList<>();
            for (Object value : values) {
                // Null values are skipped, not rendered as empty lines.
                if (value != null) {
                    texts.add(toText(value));
                }
            }
            return String.join("\n", texts);
        }

        private String toText(Object value) {
            // Strings pass through unquoted and other values become JSON, so a list gives
            // ["a","b"] and null gives empty text.
            return value == null ? "" : value instanceof String ? (String) value : JSON.toJSONString(value);
        }
    }
}
