/*
 * Shows one chat session's traces and steps as a tree, and fills detail labels plus a custom trace
 * control for whichever node the user picks. afterCreateNewData and the refresh button turn the
 * origin and id show parameters into a sessionid filter. buildTraceTree then turns the queried
 * trace records into TraceNode objects, and showTree renders them, storing each node's parent,
 * name and type as JSON in TracePageCache under tree_node_ plus the node id. Node clicks, search,
 * the trace control's showTraceView event and getTraceID all read those entries back, so a tree
 * must be shown before they run.
 */
package kd.ai.gai.plugin.trace;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.enuz.PromptTemplateType;
import kd.ai.gai.core.trace.cache.TracePageCache;
import kd.ai.gai.core.trace.constant.Constant;
import kd.ai.gai.core.trace.entity.FlowTraceNode;
import kd.ai.gai.core.trace.entity.TraceNode;
import kd.ai.gai.core.trace.util.SessionLogUtil;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Handles tree node clicks and Enter in the search box itself; toolbar clicks reach itemClick and
 * custom control events reach customEvent through the AbstractFormPlugin overrides.
 */
public class GaiMonitorLogViewPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

    /**
     * Per-page store for the tree_node_ JSON entries; it is created in initialize from the page
     * id, saveChanges is called on it in destory and release in pageRelease.
     */
    private TracePageCache cache;

    public static final String KEY_TREEVIEW = "treeviewap";
    public static final String TOOLBAR = "toolbarap";

    public static final String TREE_SEARCH_CONTROL = "searchap";

    /**
     * Page cache key holding {id, origin} as JSON, written by refreshData and read back by
     * getQFilterCache when search rebuilds the tree.
     */
    public static final String TRACE_CACHE_KEY = "trace_cache";


    /**
     * Key of the custom control that renders session, trace and step content; it is also sent as
     * chartType and containerId in every payload and is the only control key customEvent answers.
     */
    private static final String CUSTOM_CONTROL_TRACE = "ai_gai_monitor_trace";

    //session ap 控件
    public static String LABEL_SESSION_PRE = "session_";

    //trace ap 控件
    public static String LABEL_TRACE_PRE = "trace_";

    //step ap控件
    public static String LABEL_STEP_PRE = "step_";

    public static String LABEL_SESSION_ID = "sessionid";

    public static String LABEL_TRACE_ID = "traceid";
    public static String LABEL_CLOUD_NAME = "cloudname";

    public static String LABEL_APP_NAME = "appname";

    public static String LABEL_TRACENUM = "tracenum";

    public static String LABEL_TOTAL_TOKEN = "totaltoken";

    public static String LABEL_LATENCY = "latency";


    public static String LABEL_CREATEORG = "createorg";

    public static String LABEL_USERID= "userid";

    public static String LABEL_CREATE_TIME = "createtime";


    public static String LABEL_STEPID = "step_stepid";
    public static String LABEL_GPT_PROCESS = "step_gpt_process";

    public static String LABEL_GPT_PROCESS_NODE = "step_gpt_process_node";

    public static String LABEL_STEP_TYPE = "step_steptype";

    public static String LABEL_STEP_MODELNAME = "step_modelname";
    public static String LABEL_PROMPT_TYPE = "prompt_type";
    public static String LABEL_PROMPT_NAME = "labelap113121";


    public static String SESSION_AP = "session_ap";

    public static String TRACE_AP = "trace_ap";

    public static String STEP_AP = "step_ap";

    /**
     * Event name the trace control sends, with a traceId argument, to ask for that trace's detail.
     */
    private static final String CUSTOM_EVENT_TRACE_VIEW = "showTraceView";


    /**
     * Prefix for TracePageCache keys; the full key is this prefix plus a tree node id, e.g.
     * tree_node_1001.
     */
    private static final String TREE_NODE_CACHE_PRE = "tree_node_";

    /**
     * Last tree built by initTraceTree; searchTraceNodeByKeywords walks it, and it becomes null
     * when the session query returns no traces.
     */
    public TraceNode tree = new TraceNode();

    public TracePageCache getCache() {
        return cache;
    }

    @Override
    public void initialize() {

        super.initialize();
        // Created once per plugin instance; every later getCache call depends on this having run
        // first.
        if (cache == null) {
            cache = new TracePageCache(getView().getPageId());
        }
    }

    @Override
    public void destory() {

        super.destory();

        if (cache != null) {
            cache.saveChanges();
        }
    }

    @Override
    public void pageRelease(EventObject e) {

        super.pageRelease(e);
        if (cache != null) {
            cache.release();
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each registration routes to one handler here: tree clicks to treeNodeClick, toolbar
        // items to itemClick, Enter in the search box to search.
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        treeView.addTreeNodeClickListener(this);

        this.addItemClickListeners(TOOLBAR);

        Search search = this.getControl(TREE_SEARCH_CONTROL);
        search.addEnterListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // origin selects how id is read: session means a session id and trace means a trace id;
        // any other value makes refreshData stop without building a tree.
        String origin = (String) formShowParameter.getCustomParam("origin");
        Object idObj = formShowParameter.getCustomParam("id");
        // The cast unboxes a Long, so the id parameter has to arrive as a Long; a missing id
        // becomes 0, which refreshData reports as an error.
        long id = idObj != null ? (long) idObj : 0L;
        String chatSessionId = (String) formShowParameter.getCustomParam("chatSessionId");
        // When a chatSessionId is passed, the session id resolved from it replaces id only for the
        // session origin; for the trace origin id stays the trace id.
        if (StringUtils.isNotEmpty(chatSessionId)) {
            Long sessionId = SessionLogUtil.querySessionIdByChatSessionId(chatSessionId);
            if (StringUtils.equalsIgnoreCase(origin, "session")) {
                id = sessionId;
            }
        }
        // Stored as strings so itemClick can re-run refreshData with the same inputs when the
        // refresh button is pressed.
        this.getPageCache().put("current_page_origin", origin);
        this.getPageCache().put("current_id", String.valueOf(id));

        refreshData(origin, id);
    }


    /**
     * 原始数据刷新树形控件和详情
     *
     * @param origin
     * @param id
     */
    private void refreshData(String origin, long id) {
        // Both checks come first, so no query or tree rebuild happens without an origin and a
        // non-zero id; the message texts are loaded through ResManager.
        if (StringUtils.isEmpty(origin)) {
            String message = ResManager.loadKDString("缺少origin参数", "GaiMonitorLogViewPlugin_0", "ai-gai-plugin");
            this.getView().showErrorNotification(message);
            return;
        }
        if (id == 0L) {
            String message = ResManager.loadKDString("缺少id参数", "GaiMonitorLogViewPlugin_1", "ai-gai-plugin");
            this.getView().showErrorNotification(message);
            return;
        }
        QFilter filter = null;
        // Both supported origins end up filtering by sessionid, so a trace origin still shows
        // every trace of its session; findSessionIdByTrace gives 0 when the trace record is
        // missing.
        if (StringUtils.equalsIgnoreCase(origin, "session")) {
            //会话
            filter = new QFilter("sessionid", "=", id);
        } else if (StringUtils.equalsIgnoreCase(origin, "trace")) {
            //trace
            long sessionId = findSessionIdByTrace(id);
            filter = new QFilter("sessionid", "=", sessionId);
        } else {
            //其他来源不处理
            return;
        }
        // Must run before the detail calls below, since focusNode targets ids of nodes this call
        // puts into the tree.
        initTraceTree(new QFilter[]{filter});

        //缓存trace_cache,后续用于树形控件刷新
        Map<String, Object> data = new HashMap<>();
        data.put("id", id);
        data.put("origin", origin);
        // Written only for the two supported origins; search reads it back through getQFilterCache
        // to rebuild the same filter.
        this.getView().getPageCache().put(TRACE_CACHE_KEY, JSONObject.toJSONString(data));

        //展示详情
        if (StringUtils.equalsIgnoreCase(origin, "session")) {
            // Session and trace node ids are the numeric ids as text (see buildTraceTree), so
            // String.valueOf(id) names the node to focus.
            focusNode(String.valueOf(id));
            showSessionDetail(id);
        } else if (StringUtils.equalsIgnoreCase(origin, "trace")) {
            focusNode(String.valueOf(id));
            showTraceDetail(id, true);
        }
    }

    /**
     * 根据traceid查询对应的sessionid
     *
     * @param traceId
     * @return
     */
    private long findSessionIdByTrace(long traceId) {
        // Returns 0 instead of throwing when no trace record matches.
        DynamicObject dynamicObject = SessionLogUtil.queryTraceDetail(new QFilter[]{new QFilter("traceid", "=", traceId)});
        if (dynamicObject == null) {
            return 0L;
        }
        long sessionId = dynamicObject.getLong("sessionid");
        return sessionId;
    }

    /**
     * 根据session和step构建树形结构
     *
     * @param filters
     */
    private void initTraceTree(QFilter[] filters) {
        // The field is replaced even when the result is null; showTree is then skipped, so the
        // TreeView keeps whatever nodes it already had.
        tree = buildTraceTree(filters);
        if (tree != null) {
            showTree(tree);
        }
    }


    /**
     * 初始化树形结构
     *
     * @param tree
     */
    public void showTree(TraceNode tree) {
        //1.初始化tree
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        // Clearing first lets search and refresh rebuild the whole tree, which also drops any
        // highlight colors set by focusNodes.
        treeView.deleteAllNodes();
        //2.构建root
        TreeNode root = new TreeNode("", tree.getNodeId(), tree.getDisplayName());
        Map<String, String> data = new HashMap<>();
        data.put("nodeType", Constant.NodeType.SESSION.toString());
        root.setData(data);
        root.setIcon("kdfont kdfont-lishijiluchayibijiaohuise");
        JSONObject rootNodeData = buildTreeNode("", tree.getNodeId(), tree.getDisplayName(), Constant.NodeType.SESSION.toString());
        this.getCache().put(String.format("%s%s", TREE_NODE_CACHE_PRE, tree.getNodeId()), JSONObject.toJSONString(rootNodeData));
        root.setIsOpened(Boolean.TRUE);
        // Child nodes are attached to the root TreeNode after it is added; each trace node's cache
        // entry names the session id as its parent.
        treeView.addNode(root);
        treeView.setRootVisible(Boolean.TRUE);
        //3.构建树
        addTreeNodes(root, tree.getNodeId(), tree.getChilds());
        root.setExpend(Boolean.TRUE);
    }

    /**
     * 递归把step节点加入到树形节点
     *
     * @param parentTreeNode
     * @param parentNodeId
     * @param nodes
     */
    public void addTreeNodes(TreeNode parentTreeNode, String parentNodeId, List<TraceNode> nodes) {

        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        for (TraceNode node : nodes) {
            String nodeId = node.getNodeId();
            String nodeType = node.getNodeType();
            //节点展示用displayName
            String displayName = node.getDisplayName();
            TreeNode treeNode = new TreeNode(parentNodeId, nodeId, displayName);
            Map<String, String> data = new HashMap<>();
            data.put("nodeType", nodeType);
            treeNode.setData(data);
            // Node type decides the icon: trace nodes get a message icon, step nodes an icon
            // chosen from their nodeName (which buildTraceTree fills with the step type) and are
            // expanded, and any other type gets a generic task icon.
            if (StringUtils.equals(nodeType, Constant.NodeType.TRACE.name())) {
                treeNode.setIcon("kdfont kdfont-xiaoxi5");
            } else if (StringUtils.equals(nodeType, Constant.NodeType.STEP.name())) {

                treeNode.setIcon(getIconByType(node.getNodeName()));
                treeNode.setExpend(true);
            } else {
                treeNode.setIcon("kdfont kdfont-ditiexianrenwujiedian");
            }

            parentTreeNode.addChild(treeNode);

            JSONObject treeNodeData = buildTreeNode(parentNodeId, nodeId, displayName, nodeType);
            // Every node at any depth gets an entry keyed by its own id; a later node with the
            // same id overwrites the earlier entry.
            this.getCache().put(String.format("%s%s", TREE_NODE_CACHE_PRE, nodeId), JSONObject.toJSONString(treeNodeData));

            List<TraceNode> subNodes = node.getChilds();
            if (subNodes != null && subNodes.size() > 0) {
                addTreeNodes(treeNode, nodeId, subNodes);
            }
        }
        // Marks one child as opened: when the parent started with no children, its list holds
        // exactly the nodes added in this loop, so index nodes.size() - 1 is the last of them in
        // list order.
        parentTreeNode.getChildren().get(nodes.size() - 1).setIsOpened(true);
    }


    /**
     * Maps a step type string through Constant.StepType.parseStepType to a font icon class; types
     * without a case, such as the prompt and generation steps, fall back to the generic task icon.
     */
    private String getIconByType(String nodeType) {
        String icon;
        Constant.StepType stepType = Constant.StepType.parseStepType(nodeType);
        switch (stepType) {
            case GPT_PROCESS_START:
                icon = "kdfont kdfont-paixuxiangxia";
                break;
            case LLM:
                icon = "kdfont kdfont-gptcaozuoxianxing";
                break;
            case GPT_PROCESS_ACTION:
                icon = "kdfont kdfont-zidingyicaozuoxianxing";
                break;
            case GPT_PROCESS_MESSAGE:
                icon = "kdfont kdfont-xiaoxixianxing";

                break;
            case ASK_USER:
                icon = "kdfont kdfont-tishixinxi";
                break;
            case REPO:
                icon = "kdfont kdfont-zhishikuxianxing";
                break;
            case REPO_REPLY:
                icon = "kdfont kdfont-fenxianghuilai";
                break;
            case CODE:
                icon = "kdfont kdfont-daima";
                break;
            case GPT_PROCESS_END:
                icon = "kdfont kdfont-paixuxiangshang";
                break;
            case TOOL:
                icon = "kdfont kdfont-api2";
                break;
            case PROCESS:
                icon = "kdfont kdfont-liucheng";
                break;
            default:
                icon = "kdfont kdfont-ditiexianrenwujiedian";
                break;
        }
        return icon;
    }

    /**
     * 构建树形节点内容
     *
     * @param parentNodeId
     * @param nodeId
     * @param nodeName
     * @param nodeType
     * @return
     */
    private JSONObject buildTreeNode(String parentNodeId, String nodeId, String nodeName, String nodeType) {

        // Every tree_node_ entry has this four-field shape; treeNodeClick, getTraceID, focusNodes
        // and searchTraceNodeByKeywords read nodeType, parentNodeId and nodeName from it.
        JSONObject data = new JSONObject();
        data.put("parentNodeId", parentNodeId);
        data.put("nodeId", nodeId);
        data.put("nodeName", nodeName);
        data.put("nodeType", nodeType);
        return data;
    }

    /**
     * 查询指定session的执行链路
     *
     * @param filters
     * @return
     */
    private TraceNode buildTraceTree(QFilter[] filters) {

        //查询指定session下所有trace
        DynamicObject[] tracesObjects = SessionLogUtil.querySessionTraces(filters);
        // Each returned record is one trace with its steps in entryentity; its session becomes a
        // session node and the trace becomes a child of it.
        List<TraceNode> nodes = new ArrayList<>();
        if (tracesObjects != null && tracesObjects.length > 0) {
            for (DynamicObject traceObject : tracesObjects) {
                String sessionId = String.valueOf(traceObject.getLong("sessionid"));
                String chatSessionId = traceObject.getString("chatsessionid");
                String traceId = String.valueOf(traceObject.getLong("traceid"));
                //构建会话节点
                TraceNode sessionNode = new TraceNode(sessionId, sessionId);
                sessionNode.setNodeType(Constant.NodeType.SESSION.toString());
                String message = ResManager.loadKDString("会话", "GaiMonitorLogViewPlugin_2", "ai-gai-plugin");
                sessionNode.setDisplayName(String.format("%s（Id:%s）", message, chatSessionId));
                //构建某次trace
                TraceNode traceNode = new TraceNode(traceId, traceId, sessionId, Constant.NodeType.TRACE.toString());
                // Default label, replaced below by text from the first step's input when the trace
                // has steps.
                traceNode.setDisplayName(String.format("Trace（Id:%s）", traceId));
                // Session nodes are built fresh for each record, so contains and indexOf find an
                // existing one through TraceNode equality; records sharing a session then add
                // their traces to the same node.
                if (!nodes.contains(sessionNode)) {//会话第一次出现
                    sessionNode.getChilds().add(traceNode);
                    nodes.add(sessionNode);
                } else {
                    nodes.get(nodes.indexOf(sessionNode)).getChilds().add(traceNode);
                }

                //查询指定trace中所有节点，构建step 节点
                DynamicObjectCollection steps = traceObject.getDynamicObjectCollection("entryentity");
                // Steps are sorted by primary key before grouping because the grouping depends on
                // order: a process start must be seen before the flow steps that look up
                // process_<flowId>, and the first step of an LLM task creates the shared group
                // node.
                if (!steps.isEmpty()) {
                    //节点排序(根据主键id)
                    steps.sort(Comparator.comparingLong(o -> o.getLong("id")));


                    String traceNodeDisplayName = String.format("Trace（Id:%s）", traceId);
                    //用第一个step的用户输入作为trace名称
                    DynamicObject firstStepDo = steps.get(0);

                    // The trace label comes from the first step after sorting. A process start
                    // supplies the user input via SessionLogUtil.getUserInput, and a vector
                    // retriever or trust layer step supplies its raw stepinput_tag. An empty value
                    // or any other first-step type keeps the Trace（Id:…） label.
                    String firstStepType = firstStepDo.getString("steptype");
                    //gpt_process 的user input在firstStepDo的stepinput_tag里面，其他类型step的user input在firstStepDo的stepinput_tag里面
                    if (StringUtils.equals(firstStepType, Constant.StepType.GPT_PROCESS_START.getType())) {
                        //用第一个（firstStepDo） step 来展示本次对话的名
                        String stepInputTag = firstStepDo.getString("stepinput_tag");
                        String userInput = SessionLogUtil.getUserInput(stepInputTag);
                        traceNodeDisplayName = StringUtils.isNotEmpty(userInput) ? userInput : traceNodeDisplayName;
                    } else if (StringUtils.equals(firstStepType, Constant.StepType.GPT_VECTOR_RETRIEVER.getType()) || StringUtils.equals(firstStepType, Constant.StepType.GPT_TRUST_LAYER.getType())) {
                        String stepInputTag = firstStepDo.getString("stepinput_tag");
                        traceNodeDisplayName = StringUtils.isNotEmpty(stepInputTag) ? stepInputTag : traceNodeDisplayName;
                    }
                    traceNode.setDisplayName(traceNodeDisplayName);

                    //基于step构建节点
                    Map<String, TraceNode> virtualNodeMap = new HashMap<>(0);
                    // virtualNodeMap maps llm_<taskId> to an LLM group node and process_<flowId>
                    // to the trace node. childNodeMap parks flow nodes whose parent key has no
                    // node yet.
                    Map<String, List<TraceNode>> childNodeMap = new HashMap<>(0);
                    // Holds flow nodes by logId and the trace node by flowId; insertion order
                    // fixes the order in which createParentChildNodeRelation places them.
                    Map<String, TraceNode> flowNodeMap = new LinkedHashMap<>(0);
                    for (DynamicObject step : steps) {
                        String stepId = String.valueOf(step.getLong("stepid"));
                        String stepType = step.getString("steptype");
                        //解析metadata_tag，判断父子关系
                        String metadataTag = step.getString("metadata_tag");
                        // Missing or empty metadata becomes an empty object, so each metadata
                        // field below falls back to an empty string.
                        JSONObject metadataJo = StringUtils.isEmpty(metadataTag) ? new JSONObject() : JSONObject.parseObject(metadataTag);
                        String nodeName = metadataJo.getString("nodeName") != null ? metadataJo.getString("nodeName") : "";

                        String taskId = metadataJo.getString("taskId") != null ? metadataJo.getString("taskId") : "";

                        String parentLogId = metadataJo.getString("parentLogId") != null ? metadataJo.getString("parentLogId") : "";
                        String logId = metadataJo.getString("logId") != null ? metadataJo.getString("logId") : "";
                        String runtimeId = metadataJo.getString("runtimeId") != null ? metadataJo.getString("runtimeId") : "";
                        // flowId has three states: null when metadata has no flowId key, "" when
                        // it is 0, otherwise the number as text; only a non-empty value ties a
                        // step to a flow.
                        String flowId = null;
                        if (metadataJo.containsKey("flowId")) {
                            flowId = metadataJo.getLong("flowId") == 0 ? "" : String.valueOf(metadataJo.getLong("flowId"));
                        }
                        String tags = step.getString("tags");
                        JSONObject tagsJo = StringUtils.isEmpty(tags) ? new JSONObject() : JSONObject.parseObject(tags);
                        JSONObject processJo = tagsJo.getJSONObject("process");
                        String processName = processJo != null ? processJo.getString("name") : "";

                        // Vector retriever, trust layer, prompt and generation steps hang under
                        // one LLM node per taskId. The first of them creates a group node whose id
                        // is the LLM type, an underscore and that step's id. For example, steps 11
                        // (prompt) and 12 (generation) of task t1 both land under a node with id
                        // <LLM type>_11.
                        if (isLLMChildNode(stepType)) {
                            String llmStepId = String.format("%s_%s", Constant.StepType.LLM.getType(), stepId);
                            String llmKey = String.format("llm_%s", taskId);
                            TraceNode llmNode = virtualNodeMap.get(llmKey);
                            if (llmNode == null) {
                                llmNode = new TraceNode(llmStepId, Constant.StepType.LLM.getType(), traceId, Constant.NodeType.STEP.toString());
                                llmNode.setDisplayName(StringUtils.isNotEmpty(nodeName) ? nodeName : String.format("%s(%s)", Constant.StepType.LLM.getName(), Constant.StepType.LLM.getType()));
                                traceNode.getChilds().add(llmNode);

                                //记录按task分组的虚拟llm节点，同一task的子step都挂在它下面
                                virtualNodeMap.put(llmKey, llmNode);
                            }

                            // The child keeps its step id and stores its step type as nodeName, so
                            // getIconByType picks its icon and a click opens its own step detail.
                            TraceNode llmStepNode = new TraceNode(stepId, stepType, llmNode.getNodeId(), Constant.NodeType.STEP.toString());
                            llmStepNode.setDisplayName(Constant.StepType.getStepTypeName(stepType));
                            llmNode.getChilds().add(llmStepNode);
                        } else if (StringUtils.equalsIgnoreCase(stepType, Constant.StepType.LLM.getType())) {
                            //llm节点：若同一task已有虚拟节点则复用它
                            TraceNode llmNode = null;
                            String llmKey = "";
                            // With a taskId, an LLM step arriving after its children takes over
                            // the group node: its id becomes the real step id (e.g. <LLM type>_11
                            // becomes 13), and a nodeName from metadata replaces the label.
                            // Children still hold the old id as their parent, but addTreeNodes
                            // passes each parent's current id, so the rendered tree stays linked.
                            if (StringUtils.isNotEmpty(taskId)) {
                                llmKey = String.format("llm_%s", taskId);
                                llmNode = virtualNodeMap.get(llmKey);
                                if (llmNode != null) {
                                    llmNode.setNodeId(stepId);
                                    llmNode.setDisplayName(StringUtils.isNotEmpty(nodeName) ? nodeName : llmNode.getDisplayName());
                                }
                            }
                            if (llmNode == null) {
                                llmNode = new TraceNode(stepId, stepType, traceNode.getNodeId(), Constant.NodeType.STEP.toString());
                                llmNode.setDisplayName(StringUtils.isNotEmpty(nodeName) ? nodeName : String.format("%s(%s)", Constant.StepType.getStepTypeName(stepType), stepType));
                            }
                            // For a flow step, the node is rebuilt as a FlowTraceNode carrying
                            // flow id, runtime id, log id and parent log id. It takes over the
                            // children, leaves the trace's direct children and is registered under
                            // its logId for createParentChildNodeRelation. The group map entry is
                            // swapped too, so later steps of the same task attach to the flow
                            // node.
                            if (StringUtils.isNotEmpty(flowId)) {
                                FlowTraceNode llmStepNode = new FlowTraceNode(llmNode.getNodeId(), llmNode.getNodeName(), llmNode.getParentId(), llmNode.getNodeType());
                                llmStepNode.setDisplayName(llmNode.getDisplayName());
                                llmStepNode.setFlowInfo(flowId, runtimeId, logId, parentLogId);
                                llmStepNode.getChilds().addAll(llmNode.getChilds());
                                traceNode.getChilds().remove(llmNode);
                                flowNodeMap.put(logId, llmStepNode);
                                if (StringUtils.isNotEmpty(llmKey)) {
                                    virtualNodeMap.put(llmKey, llmStepNode);
                                }
                            }
                        } else if (StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_PROCESS_START.getType())) {
                            // A process start is shown as a plain step under the trace, and the
                            // trace node itself is registered as the process node. Later steps
                            // with this flowId attach to the trace, and the flowId entry in
                            // flowNodeMap becomes the parent for flow nodes that have no parent
                            // log id.
                            TraceNode processStepNode = new TraceNode(stepId, stepType, traceNode.getNodeId(), Constant.NodeType.STEP.toString());
                            processStepNode.setDisplayName(StringUtils.isNotEmpty(nodeName) ? nodeName : String.format("%s(%s)", Constant.StepType.getStepTypeName(stepType), stepType));
                            traceNode.getChilds().add(processStepNode);
                            virtualNodeMap.put(String.format("process_%s", flowId), traceNode);
                            flowNodeMap.put(flowId, traceNode);
                        } else if (!StringUtils.isEmpty(flowId) && virtualNodeMap.containsKey(String.format("process_%s", flowId))) {
                            // Only reached for flowIds whose process start was already seen. With
                            // a logId the node waits in flowNodeMap to be placed by log id;
                            // without one it goes straight under the trace node.
                            TraceNode processNode = virtualNodeMap.get(String.format("process_%s", flowId));
                            FlowTraceNode processStepNode = new FlowTraceNode(stepId, stepType, processNode.getNodeId(), Constant.NodeType.STEP.toString());
                            processStepNode.setDisplayName(StringUtils.isNotEmpty(nodeName) ? nodeName : String.format("%s(%s)", Constant.StepType.getStepTypeName(stepType), stepType));
                            processStepNode.setFlowInfo(flowId, runtimeId, logId, parentLogId);
                            if (StringUtils.isNotEmpty(logId)) {
                                flowNodeMap.put(logId, processStepNode);
                            } else {
                                processNode.getChilds().add(processStepNode);
                            }
                        } else {
                            // Any remaining step hangs directly under the trace.
                            TraceNode stepNode = new TraceNode(stepId, stepType, traceId, Constant.NodeType.STEP.toString());
                            stepNode.setDisplayName(StringUtils.isNotEmpty(nodeName) ? nodeName : String.format("%s(%s)", Constant.StepType.getStepTypeName(stepType), stepType));
                            // For a TOOL step, the metadata toolName replaces the label, e.g. a
                            // tool named search shows as search(<tool type>).
                            if (StringUtils.equalsIgnoreCase(stepType, Constant.StepType.TOOL.getType())) {
                                //工具类型的step优先显示工具名称(toolName)，若无，则显示step类型名称
                                String toolName = metadataJo.getString("toolName");
                                stepNode.setDisplayName(StringUtils.isEmpty(toolName) ? String.format("%s(%s)", Constant.StepType.getStepTypeName(stepType), stepType) : String.format("%s(%s)", toolName, stepType));
                            }
                            traceNode.getChilds().add(stepNode);
                        }

                    }
                    // Runs once per trace after all its steps are seen, so a flow node can find a
                    // parent that comes later in step order.
                    createParentChildNodeRelation(flowNodeMap, childNodeMap);
                }
            }
        }
        // Only the first session node is returned; callers filter by a single sessionid.
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    /**
     * Places each FlowTraceNode under its parent. Keys are copied first because getParentNodeKey
     * adds branch nodes to flowNodeMap during the loop, and iterating the live LinkedHashMap key
     * set would throw ConcurrentModificationException. Branch nodes added that way are placed by
     * the recursive call that creates them, and the trace node entry under flowId is skipped
     * because it is not a FlowTraceNode.
     */
    private void createParentChildNodeRelation(Map<String, TraceNode> flowNodeMap, Map<String, List<TraceNode>> childNodeMap) {
        Set<String> keys = new LinkedHashSet<>(flowNodeMap.keySet());
        for (String key : keys) {
            TraceNode traceNode = flowNodeMap.get(key);
            if (traceNode instanceof FlowTraceNode) {
                addFlowNodeToParent((FlowTraceNode) traceNode, flowNodeMap, childNodeMap);
            }
        }
    }

    /**
     * Attaches the node under its parent when the parent key already has a node in flowNodeMap;
     * otherwise parks it in childNodeMap under that key. It then adopts anything parked under its
     * own logId. For example, a node with parentLogId a.b handled before the node with logId a.b
     * waits under a.b and is moved over when a.b is handled.
     */
    private void addFlowNodeToParent(FlowTraceNode traceNode, Map<String, TraceNode> flowNodeMap, Map<String, List<TraceNode>> childNodeMap) {
        if (traceNode == null) {
            return;
        }

        String logId = traceNode.getLogId();
        String parentNodeKey = getParentNodeKey(traceNode, flowNodeMap, childNodeMap);
        TraceNode parentNode = flowNodeMap.get(parentNodeKey);
        if (parentNode == null) {
            List<TraceNode> childNodes = childNodeMap.computeIfAbsent(parentNodeKey, k -> new ArrayList<>(1));
            childNodes.add(traceNode);
        } else {
            parentNode.getChilds().add(traceNode);
        }

        List<TraceNode> childNodes = childNodeMap.remove(logId);
        if (childNodes != null) {
            traceNode.getChilds().addAll(childNodes);
        }
    }

    /**
     * Returns the map key of the node's parent. By default that is parentLogId, or the flowId (the
     * trace node) when the node has none. The parent's runtime id falls back to
     * FlowRuntime.getMainRuntimeId() when the parent is not a flow node.
     */
    private String getParentNodeKey(FlowTraceNode traceNode, Map<String, TraceNode> flowNodeMap, Map<String, List<TraceNode>> childNodeMap) {
        String parentLogId = traceNode.getParentLogId();
        String flowId = traceNode.getFlowId();
        TraceNode parentNode = flowNodeMap.get(parentLogId);
        String parentLogRuntimeId = FlowRuntime.getMainRuntimeId();

        if (parentNode instanceof FlowTraceNode) {
            parentLogRuntimeId = ((FlowTraceNode) parentNode).getRuntimeId();
        }

        String runtimeId = traceNode.getRuntimeId();
        String logId = traceNode.getLogId();
        String parentNodeKey = StringUtils.isEmpty(parentLogId) ? traceNode.getFlowId() : parentLogId;
        // The default stands when either runtime id is empty or both are equal. The runtimeId
        // prefix check ends recursion: branch nodes made below carry their runtimeId… key in the
        // slot where other calls pass logId, so placing them takes the default parent instead of
        // making another branch.
        if (StringUtils.isEmpty(runtimeId) || StringUtils.isEmpty(parentLogRuntimeId) || runtimeId.equals(parentLogRuntimeId) || logId.startsWith("runtimeId")) {
            return parentNodeKey;
        }

        //logId末段以index_开头时不再构造分支节点
        if (logId.startsWith("index_", logId.lastIndexOf(".") + 1)) {
            // lastIndexOf gives -1 without a dot, so the whole id is then tested; e.g. for
            // a.b.index_2 the test starts at offset 4, on the text index_2.
            return parentNodeKey;
        }

        // Nodes of one runtime in one flow share a branch key, e.g. flowId 77 and runtimeId r2
        // give runtimeId_77_r2.
        parentNodeKey = String.format("%s_%s_%s", "runtimeId", flowId, runtimeId);
        //父节点属于多线程分支，则构造父节点指向分支节点
        if (parentLogId.startsWith("index_", parentLogId.lastIndexOf(".") + 1)) {
            // When the parent's last segment is an index_ segment, it is appended, e.g.
            // runtimeId_77_r2_index_0, so each indexed parent gets its own branch.
            parentNodeKey = String.format("%s_%s_%s_%s", "runtimeId", flowId, runtimeId, parentLogId.substring(parentLogId.lastIndexOf(".") + 1));
        }
        // A branch created for an earlier node is reused, so later nodes of the same runtime join
        // it.
        if (flowNodeMap.containsKey(parentNodeKey)) {
            return parentNodeKey;
        }

        String currentRuntimeId = traceNode.getCurrentRuntimeId();
        // The flow entry (the trace node put there by the process start case) has to exist; its id
        // is only recorded as the branch's parent id. The branch label names the node that opened
        // it, and where the branch really goes is decided below from that node's parentLogId.
        FlowTraceNode runtimeNode = new FlowTraceNode(parentNodeKey, currentRuntimeId, flowNodeMap.get(traceNode.getFlowId()).getNodeId(), Constant.NodeType.STEP.toString());
        runtimeNode.setDisplayName(ResManager.loadKDString("并行分支：%1$s", "GaiMonitorLogViewPlugin_auto_1", "ai-gai-plugin", traceNode.getDisplayName()));
        runtimeNode.setFlowInfo(traceNode.getFlowId(), runtimeId, parentNodeKey, traceNode.getParentLogId());
        flowNodeMap.put(parentNodeKey, runtimeNode);

        // Placing the branch right away puts it under the parent the triggering node would
        // otherwise have had; this is the only place a branch is attached, since it is absent from
        // the key snapshot in createParentChildNodeRelation.
        addFlowNodeToParent(runtimeNode, flowNodeMap, childNodeMap);

        return parentNodeKey;
    }

    /**
     * 判断该节点是否挂在llm节点下
     *
     * @param stepType
     * @return
     */
    private boolean isLLMChildNode(String stepType) {
        // The same four step types are grouped under an LLM node in buildTraceTree and show a
        // prompt template in the step detail.
        return StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_VECTOR_RETRIEVER.getType())
                || StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_TRUST_LAYER.getType())
                || StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_PROMPT.getType())
                || StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_GENERATION.getType());
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // Empty text only restores the tree from the cached filter; the search itself is
        // case-sensitive.
        String text = searchEnterEvent.getText();
        //清空搜索条件，恢复所有树形节点
        if (StringUtils.isEmpty(text)) {
            QFilter filter = this.getQFilterCache();
            initTraceTree(new QFilter[]{filter});
            return;
        }
        // Rebuilding first resets colors from any earlier search, since showTree deletes and
        // re-adds every node; matches are then looked up in the freshly built tree field.
        QFilter filter = this.getQFilterCache();
        initTraceTree(new QFilter[]{filter});
        List<String> nodes = searchTraceNodeByKeywords(text);
        if (nodes.isEmpty()) {
            return;
        }
        focusNodes(nodes);

    }

    /**
     * Only the id is set on the TreeNode handed to focusNode; expand then opens that node. Used
     * for the node named by the page parameters and for the trace control's event.
     */
    private void focusNode(String nodeId) {
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        TreeNode node = new TreeNode();
        node.setId(nodeId);
        treeView.focusNode(node);
        treeView.expand(nodeId);
    }


    /**
     * Expands each match's parent and recolors the match through updateNodes, sending the cached
     * nodeName along as its text; every id here comes from the tree just cached by addTreeNodes.
     */
    private void focusNodes(List<String> nodes) {
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        if (!nodes.isEmpty()) {
            List<TreeNode> updates = new ArrayList<>(nodes.size());
            List<String> parents = new ArrayList<>(nodes.size());
            for (String nodeId : nodes) {
                String nodeJson = this.getCache().get(String.format("%s%s", TREE_NODE_CACHE_PRE, nodeId));
                JSONObject nodeData = JSONObject.parseObject(nodeJson);
                String nodeName = nodeData.getString("nodeName");
                String parentNodeId = nodeData.getString("parentNodeId");
                parents.add(parentNodeId);
                TreeNode treeNode = new TreeNode();
                treeNode.setId(nodeId);
                treeNode.setText(nodeName);
                treeNode.setColor("#5582F3");
                updates.add(treeNode);
            }
            parents.stream().forEach(node -> treeView.expand(node));
            treeView.updateNodes(updates);
        }
    }


    /**
     * Starts below the session root, so the session node itself is never tested; returns an empty
     * list when no tree was built.
     */
    public List<String> searchTraceNodeByKeywords(String key) {
        List<String> res = new ArrayList<>();
        if (tree != null) {
            List<TraceNode> nodes = tree.getChilds();
            if (!nodes.isEmpty()) {
                res.addAll(searchTraceNodeByKeywords(key, nodes));
            }
        }
        return res;
    }

    /**
     * Depth-first, pre-order walk: a node's id is added before its descendants' ids. A match uses
     * String.contains on nodeName or displayName, and only nodes cached as STEP count; trace nodes
     * are not returned but their children are still searched. Searching a step type string matches
     * every step of that type, because step nodes keep their type in nodeName.
     */
    public List<String> searchTraceNodeByKeywords(String key, List<TraceNode> childs) {
        List<String> res = new ArrayList<>();
        if (childs.isEmpty()) {
            return res;
        }
        for (TraceNode catalog : childs) {
            String nodeName = catalog.getNodeName();
            String nodeId = catalog.getNodeId();
            String displayName = catalog.getDisplayName();
            String nodeJson = this.getCache().get(String.format("%s%s", TREE_NODE_CACHE_PRE, nodeId));
            JSONObject nodeData = JSONObject.parseObject(nodeJson);
            String nodeType = nodeData.getString("nodeType");
            //仅对step节点搜索
            if ((nodeName.contains(key) || displayName.contains(key)) && StringUtils.equalsIgnoreCase(nodeType, Constant.NodeType.STEP.toString())) {
                res.add(nodeId);
            }
            List<TraceNode> subs = catalog.getChilds();
            List<String> result = searchTraceNodeByKeywords(key, subs);
            res.addAll(result);
        }
        return res;
    }


    /**
     * 从页面缓存中获取数据
     *
     * @return
     */
    private QFilter getQFilterCache() {
        // Rebuilds the filter refreshData used from the stored {id, origin} JSON, running the
        // trace-to-session lookup again for a trace origin; any other origin gives null.
        String filterJson = this.getView().getPageCache().get(TRACE_CACHE_KEY);
        Map data = JSONObject.parseObject(filterJson, HashMap.class);
        String origin = (String) data.get("origin");
        long id = (long) data.get("id");
        QFilter filter = null;
        if (StringUtils.equalsIgnoreCase(origin, "session")) {
            //会话
            filter = new QFilter("sessionid", "=", id);
        } else if (StringUtils.equalsIgnoreCase(origin, "trace")) {
            //trace
            long sessionId = findSessionIdByTrace(id);
            filter = new QFilter("sessionid", "=", sessionId);
        }
        return filter;
    }


    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        TreeView treeView = (TreeView) evt.getSource();
        // Clicks from any tree other than treeviewap are ignored, as are ids without a cache
        // entry.
        if (!StringUtils.equals(KEY_TREEVIEW, treeView.getKey())) return;
        Object obj = evt.getNodeId();
        String nodeId = (String) obj;
        String nodeJson = this.getCache().get(String.format("%s%s", TREE_NODE_CACHE_PRE, nodeId));
        if (StringUtils.isEmpty(nodeJson)) return;
        JSONObject nodeData = JSONObject.parseObject(nodeJson);
        String nodeType = nodeData.getString("nodeType");
        // The cached nodeType picks the detail: session and trace ids are parsed as numbers
        // directly, while a step id first needs its trace.
        if (StringUtils.equalsIgnoreCase(nodeType, Constant.NodeType.SESSION.toString())) {
            showSessionDetail(Long.parseLong(nodeId));
        } else if (StringUtils.equalsIgnoreCase(nodeType, Constant.NodeType.TRACE.toString())) {
            showTraceDetail(Long.parseLong(nodeId), true);
        } else if (StringUtils.equalsIgnoreCase(nodeType, Constant.NodeType.STEP.toString())) {
            //健壮性处理，判断特殊Id直接跳过
            if (nodeId.startsWith("runtimeId") || nodeId.startsWith(Constant.StepType.LLM.getType()) || nodeId.startsWith(Constant.StepType.PROCESS.getType())) {
                // The skipped ids are made up by buildTraceTree rather than being step ids:
                // runtimeId… keys of parallel-branch nodes, <LLM type>_… ids of LLM group nodes
                // that no LLM step took over, and ids starting with the PROCESS type.
                return;
            }
            // showTraceDetail gets false, so the trace labels are filled but the custom control is
            // left for the step data; showStepDetail runs last, so its panel visibility wins.
            String parentId = getTraceID(nodeData.getString("parentNodeId"));
            showTraceDetail(Long.parseLong(parentId), false);
            showStepDetail(Long.parseLong(nodeId));
        }
    }

    /**
     * Follows parentNodeId links in the cache for up to 10 steps and returns the first id typed
     * TRACE, or "" when a link is missing or the limit is hit. For a step under an LLM group node,
     * the walk goes from the group id (STEP) to its parent trace id (TRACE), which is returned.
     */
    private String getTraceID(String stepID) {
        String parentID = stepID;
        // 限制向上查找的层数，防止死循环
        for (int i=0;i<10;i++){
            String nodeJson = this.getCache().get(String.format("%s%s", TREE_NODE_CACHE_PRE, parentID));
            if (nodeJson == null) {
                return "";
            }
            JSONObject nodeData = JSONObject.parseObject(nodeJson);
            String nodeType = nodeData.getString("nodeType");
            if (StringUtils.equalsIgnoreCase(nodeType, Constant.NodeType.TRACE.toString())) {
                return parentID;
            }
            parentID = nodeData.getString("parentNodeId");
            if (parentID == null) {
                return "";
            }
        }
        return "";
    }

    /**
     * 展示会话详情（传递会话id展示详情）
     *
     * @param sessionId
     */
    private void showSessionDetail(long sessionId) {
        // Only the session panel stays visible.
        this.getView().setVisible(Boolean.TRUE, SESSION_AP);
        this.getView().setVisible(Boolean.FALSE, TRACE_AP, STEP_AP);
        JSONObject data = SessionLogUtil.querySessionDetailSample(sessionId);
        JSONArray sessionData = new JSONArray();
        Date sessionBeginDate = null;
        // Each trace becomes one chat turn: a user message with the trace input and avatar, and a
        // bot message with the output. The first trace's createtime replaces the session's
        // createtime, so the order of traces from querySessionDetailSample sets the shown start
        // time.
        if (data != null && data.containsKey("traces")) {
            JSONArray traces = data.getJSONArray("traces");
            for (int i = 0; i < traces.size(); i++) {
                JSONObject trace = traces.getJSONObject(i);
                if (i == 0) {
                    sessionBeginDate = trace.getDate("createtime");
                }
                JSONObject traceControl = new JSONObject();
                String traceInput = trace.getString("traceinput");
                String traceOutput = trace.getString("traceoutput");
                traceControl.put("traceId", trace.getString("traceid"));
                traceControl.put("date", trace.getDate("createtime"));
                //历史消息
                JSONArray messages = new JSONArray();
                traceControl.put("messages", messages);
                JSONObject user = new JSONObject();
                user.put("sender", "user");
                user.put("text", traceInput);
                user.put("avatar", trace.getString("avatar"));
                JSONObject bot = new JSONObject();
                bot.put("sender", "bot");
                bot.put("text", traceOutput);
                messages.add(user);
                messages.add(bot);
                sessionData.add(traceControl);
            }
            data.put("createtime", sessionBeginDate);
        }
        // With null data the labels keep their old text, but the control still receives an empty
        // SESSION list.
        showSessionLabelInfo(data);
        showCustomControl(getCustomData(sessionData, Constant.LogType.SESSION.getKey()));

    }

    /**
     * 展示traceinput、traceoutput详情
     *
     * @param traceId
     */
    private void showTraceDetail(long traceId, boolean refreshCtrl) {
        // The second call hides SESSION_AP again, so only the trace panel remains visible.
        this.getView().setVisible(Boolean.TRUE, SESSION_AP, TRACE_AP);
        this.getView().setVisible(Boolean.FALSE, SESSION_AP, STEP_AP);
        JSONObject data = SessionLogUtil.queryTraceDetail(traceId);
        //trace详情（input, output, thought)
        JSONArray traceData = new JSONArray();

        if (data != null && data.containsKey("traces")) {
            JSONArray traces = data.getJSONArray("traces");
            for (int i = 0; i < traces.size(); i++) {
                JSONObject trace = traces.getJSONObject(i);
                String tid = trace.getString("traceid");
                //只展示传入traceid对应的trace
                if (StringUtils.equalsIgnoreCase(String.valueOf(traceId), tid)) {
                    JSONObject traceInputObj = new JSONObject();
                    traceInputObj.put("role", "input");
                    traceInputObj.put("content", trace.getString("traceinput"));
                    JSONObject traceThoughtObj = new JSONObject();
                    traceThoughtObj.put("role", "thought");
                    traceThoughtObj.put("content", trace.getString("tracethoughtoutput"));
                    JSONObject traceOutputObj = new JSONObject();
                    traceOutputObj.put("role", "output");
                    traceOutputObj.put("content", trace.getString("traceoutput"));
                    traceData.add(traceInputObj);
                    traceData.add(traceThoughtObj);
                    traceData.add(traceOutputObj);
                    showTraceLabelInfo(data, trace);
                }
            }
        }
        // false keeps the control's current content; treeNodeClick uses this when step data
        // follows.
        if (refreshCtrl) {
            showCustomControl(getCustomData(traceData, Constant.LogType.TRACE.getKey()));
        }
    }

    /**
     * 查询step详情
     *
     * @param stepId
     */
    private void showStepDetail(long stepId) {
        this.getView().setVisible(Boolean.TRUE, STEP_AP);
        this.getView().setVisible(Boolean.FALSE, TRACE_AP, SESSION_AP);

        // The result must be non-null, since every field below is read from it directly.
        JSONObject data = SessionLogUtil.queryStepDetail(stepId);
        JSONArray stepData = new JSONArray();

        JSONObject stepInputObj = new JSONObject();
        stepInputObj.put("role", "input");
        stepInputObj.put("content", data.getString("stepinput"));
        JSONObject stepOutputObj = new JSONObject();
        stepOutputObj.put("role", "output");
        stepOutputObj.put("content", data.getString("stepoutput"));
        JSONObject stepMetadataObj = new JSONObject();
        stepMetadataObj.put("role", "metadata");

        String metadata = data.getString("metadata_tag");
        stepMetadataObj.put("content", metadata);

        String stepType = data.getString("steptype");
        String promptTemplateName = "";
        // For the four prompt-related step types with metadata, prompt.promptType is mapped
        // through PromptTemplateType.valueOf. A missing prompt object or an unknown code leaves
        // the name empty. The name is put into data for showStepLabelInfo.
        if ((StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_VECTOR_RETRIEVER.getType()) ||
                StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_PROMPT.getType()) ||
                StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_GENERATION.getType()) ||
                StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_TRUST_LAYER.getType())) &&
                !StringUtils.isEmpty(metadata)) {
            JSONObject metadataJo = JSONObject.parseObject(metadata);
            JSONObject promptJo = metadataJo.getJSONObject("prompt");
            if (promptJo != null) {
                int promptType = promptJo.getIntValue("promptType");
                PromptTemplateType tmpType = PromptTemplateType.valueOf(promptType);
                if (tmpType != null) {
                    promptTemplateName = tmpType.getDesc();
                }
            }
        }
        data.put("promptTemplateName", promptTemplateName);
        JSONObject tagObj = new JSONObject();
        tagObj.put("role", "tags");
        tagObj.put("content", data.getString("tags"));
        JSONObject thoughtObj = new JSONObject();
        thoughtObj.put("role", "thought");
        thoughtObj.put("content", data.getString("thought_tag"));
        JSONObject conversationObj = new JSONObject();
        conversationObj.put("role", "conversation");
        conversationObj.put("content", data.getString("conversation_tag"));
        // Entries go in the order input, thought, conversation, output, tags, metadata; thought
        // and conversation are left out when blank.
        stepData.add(stepInputObj);
        if (StringUtils.isNotBlank(thoughtObj.getString("content"))) {
            stepData.add(thoughtObj);
        }
        if (StringUtils.isNotBlank(conversationObj.getString("content"))) {
            stepData.add(conversationObj);
        }
        stepData.add(stepOutputObj);
        stepData.add(tagObj);
        stepData.add(stepMetadataObj);
        showStepLabelInfo(data);
        showCustomControl(getCustomData(stepData, Constant.LogType.STEP.getKey()));
    }


    /**
     * 构建自定义控件数据格式
     *
     * @param cdata
     * @param type
     * @return
     */
    private JSONObject getCustomData(JSONArray cdata, String type) {
        // This is the shape the trace control receives: entries under data and the log type key
        // under type.
        JSONObject data = new JSONObject();
        data.put("data", cdata);
        data.put("type", type);
        return data;
    }

    /**
     * 展示SESSION日志的界面属性
     *
     * @param data
     */
    public void showSessionLabelInfo(JSONObject data) {

        // Each label key is the session_ prefix plus a field name, e.g. session_latency; nothing
        // changes when data is null.
        if (data != null) {
            Label sessionLabel = (Label) this.getControl(String.format("%s%s", LABEL_SESSION_PRE, LABEL_SESSION_ID));
            Label traceLabel = (Label) this.getControl(String.format("%s%s", LABEL_SESSION_PRE, LABEL_TRACENUM));
            Label tokenLabel = (Label) this.getControl(String.format("%s%s", LABEL_SESSION_PRE, LABEL_TOTAL_TOKEN));
            Label latencyLabel = (Label) this.getControl(String.format("%s%s", LABEL_SESSION_PRE, LABEL_LATENCY));
            Label createOrgLabel = (Label) this.getControl(String.format("%s%s", LABEL_SESSION_PRE, LABEL_CREATEORG));

            Label userLabel = (Label) this.getControl(String.format("%s%s", LABEL_SESSION_PRE, LABEL_USERID));

            Label createTimeLabel = (Label) this.getControl(String.format("%s%s", LABEL_SESSION_PRE, LABEL_CREATE_TIME));

            sessionLabel.setText(data.getString("chatsessionid"));
            traceLabel.setText(data.getString("tracenum"));
            tokenLabel.setText(data.getString("totaltoken"));
            latencyLabel.setText(formatLatency(data.getBigDecimal("latency")));
            createOrgLabel.setText(data.getString("createorg_name"));
            userLabel.setText(data.getString("username"));
            createTimeLabel.setText(toDate(data.get("createtime")));
            Label trace_gpt_processLabel = (Label) this.getControl("trace_gpt_process");
            trace_gpt_processLabel.setText(data.getString("processname"));
        }
    }

    /**
     * 展示TRACE日志的界面属性
     *
     * @param data
     */
    public void showTraceLabelInfo(JSONObject data, JSONObject trace) {
        // Token count and latency are read from the selected trace; data only decides whether they
        // are set.
        if (data != null) {
            Label tokenLabel = (Label) this.getControl(String.format("%s%s", LABEL_TRACE_PRE, LABEL_TOTAL_TOKEN));
            Label latencyLabel = (Label) this.getControl(String.format("%s%s", LABEL_TRACE_PRE, LABEL_LATENCY));

            tokenLabel.setText(trace.getString("totaltoken"));
            latencyLabel.setText(formatLatency(trace.getBigDecimal("latency")));
        }
        if (trace != null) {
            Label traceLabel = (Label) this.getControl(String.format("%s%s", LABEL_TRACE_PRE, LABEL_TRACE_ID));
            Label createTimeLabel = (Label) this.getControl(String.format("%s%s", LABEL_TRACE_PRE, LABEL_CREATE_TIME));
            createTimeLabel.setText(toDate(trace.get("createtime")));
            traceLabel.setText(trace.getString("traceid"));
        }
    }

    private String toDate(Object date){
        // A null value stays null; any other value has to be a java.util.Date for the cast to
        // succeed.
        return date == null ? null : DateFormatUtils.format((Date) date, "yyyy-MM-dd HH:mm:ss hh:sss");
    }

    /**
     * 展示STEP日志的界面属性
     *
     * @param data
     */
    public void showStepLabelInfo(JSONObject data) {
        if (data != null) {
            Label stepIdLabel = (Label) this.getControl(LABEL_STEPID);
            Label stepTypeLabel = (Label) this.getControl(LABEL_STEP_TYPE);
            Label gptProcessNodeLabel = (Label) this.getControl(LABEL_GPT_PROCESS_NODE);
            Label modelNameLabel = (Label) this.getControl(LABEL_STEP_MODELNAME);
            Label tokenLabel = (Label) this.getControl(String.format("%s%s", LABEL_STEP_PRE, LABEL_TOTAL_TOKEN));
            Label latencyLabel = (Label) this.getControl(String.format("%s%s", LABEL_STEP_PRE, LABEL_LATENCY));
            Label createTimeLabel = (Label) this.getControl(String.format("%s%s", LABEL_STEP_PRE, LABEL_CREATE_TIME));
            stepIdLabel.setText(data.getString("stepid"));
            stepTypeLabel.setText(String.format("%s(%s)", data.getString("steptype_name"), data.getString("steptype")));

            long gptNodeId = data.getLong("gptprocessnodeid");
            String gptNodeName = data.getString("gptprocessnodename");
            // Shows the process node name. Without a name, it shows the step type name when the
            // node id is 0 and the id otherwise; e.g. no name and id 5003 shows 5003.
            gptProcessNodeLabel.setText(StringUtils.isEmpty(gptNodeName) ? (gptNodeId == 0L ? data.getString("steptype_name") : String.valueOf(gptNodeId)) : gptNodeName);

            String modelName = data.getString("modelname");
            // A blank model name hides lblmodel. Otherwise the name is looked up by number in
            // aicc_service through BusinessDataReader.loadFromCache, and the first match's name is
            // shown, or the number itself when nothing matches.
            if (StringUtils.isBlank(modelName)) {
                getView().setVisible(Boolean.FALSE, "lblmodel");
            } else {
                getView().setVisible(Boolean.TRUE, "lblmodel");
                Map<Object, DynamicObject> modelMap = BusinessDataReader.loadFromCache("aicc_service", new QFilter[]{new QFilter("number", "=", modelName)});
                if (!modelMap.isEmpty()) {
                    modelName = modelMap.values().iterator().next().get("name").toString();
                }
            }
            modelNameLabel.setText(modelName);
            tokenLabel.setText(data.getString("totaltoken"));
            latencyLabel.setText(formatLatency(data.getBigDecimal("latency")));
            // Creation time is shown as the step_createtime string, not formatted through toDate.
            createTimeLabel.setText(data.getString("step_createtime"));

            //提示词模板特殊处理一下
            String stepType = data.getString("steptype");
            // The prompt template labels are shown only for the four prompt-related step types,
            // using the name showStepDetail put into data.
            if (StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_VECTOR_RETRIEVER.getType())
                    || StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_TRUST_LAYER.getType())
                    || StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_PROMPT.getType())
                    || StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_GENERATION.getType())) {
                getView().setVisible(Boolean.TRUE, LABEL_PROMPT_NAME, LABEL_PROMPT_TYPE);
                Label promptType = (Label) this.getControl(LABEL_PROMPT_TYPE);
                String tmpName = data.getString("promptTemplateName");
                promptType.setText(tmpName);
            } else {
                getView().setVisible(Boolean.FALSE, LABEL_PROMPT_NAME, LABEL_PROMPT_TYPE);
            }
        }
    }

    /**
     * Divides by 1000, rounds to three decimals half up and appends s; e.g. 1234.5 becomes 1.2345
     * and shows 1.235s. Null and zero both show 0s. Dividing by 1000 always terminates, so divide
     * without a scale cannot throw here.
     */
    private String formatLatency(BigDecimal latency) {
        if (latency == null || BigDecimal.ZERO.compareTo(latency) == 0) {
            return String.format("%s%s", 0, "s");
        }
        return String.format("%s%s", latency.divide(new BigDecimal(1000)).setScale(3, RoundingMode.HALF_UP), "s");
    }


    /**
     * 处理自定义控件
     *
     * @param data
     */
    private void showCustomControl(JSONObject data) {
        // A new timestamp on each call makes every payload differ even when the data repeats;
        // eventName and pageId are sent along with it to the control.
        HashMap<String, Object> customData = new HashMap<>();
        customData.put("chartType", CUSTOM_CONTROL_TRACE);
        customData.put("containerId", CUSTOM_CONTROL_TRACE); // 容器的id
        customData.put("timestamp", new Date().getTime()); // 最新时间戳
        customData.put("data", data); // 最新的数据
        customData.put("eventName", Constant.CustomControlEventNameEnum.CREATE_NEW_DATA.getKey());
        customData.put("pageId", this.getView().getPageId());
        CustomControl customControl = this.getControl(CUSTOM_CONTROL_TRACE);
        customControl.setData(customData);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String controlKey = e.getKey();
        String eventName = e.getEventName();
        // Only showTraceView from the trace control is handled. Its args must be JSON with a
        // numeric traceId, which is focused in the tree and shown with a control refresh.
        if (CUSTOM_CONTROL_TRACE.equals(controlKey) && CUSTOM_EVENT_TRACE_VIEW.equals(eventName)) {
            String args = e.getEventArgs();
            if (!StringUtils.isEmpty(args)) {
                JSONObject info = JSONObject.parseObject(args);
                if (info != null) {
                    String traceId = info.getString("traceId");
                    if (!StringUtils.isEmpty(traceId)) {
                        focusNode(traceId);
                        this.showTraceDetail(Long.parseLong(traceId), true);
                    }
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getOperationKey();
        // Refresh repeats page creation from the origin and id that afterCreateNewData stored; a
        // missing id was stored as 0, so refreshData reports it again.
        if (StringUtils.equalsIgnoreCase(key, "refresh")) {
            String origin = this.getPageCache().get("current_page_origin");
            String pk = this.getPageCache().get("current_id");
            long id = Long.parseLong(pk);
            refreshData(origin, id);
        }
    }
}
