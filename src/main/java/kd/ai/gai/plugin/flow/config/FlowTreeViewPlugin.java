/*
 * Drives a dialog for picking a parameter to reference from other nodes of a flow. On new data it
 * fills a card entry with one row per group of referenceable parameters, plus one process-variable
 * row when global or session parameters exist. After binding it selects the row named by the
 * referenceParamFullPath custom parameter. A row click rebuilds the tree view for that row, a tree
 * node click stores the node id in the page cache, and OK resolves that id into a ParamDefinition
 * returned to the parent view. The grouped parameters are built once and kept as JSON in the page
 * cache; the flow comes from FlowEditingContext, which is set up on demand and released when the
 * form is destroyed.
 */
package kd.ai.gai.plugin.flow.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.ArrayBlockAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.flow.FlowConfigParamHelper;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.helper.ParamPathHelper;
import kd.ai.gai.core.flow.param.helper.ParamReferenceHelper;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.config.helper.ParamDefinitionTreeHelper;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 要读取 referenceParamFullPath。
 */
public class FlowTreeViewPlugin extends AbstractFormPlugin implements TreeNodeClickListener, ItemClickListener,
        RowClickEventListener {

    /**
     * Card entry listing the source nodes; each row carries node_key (node id), node_name (label)
     * and node_group (parameter group), all read back by refreshParamList and click.
     */
    public static final String NODE_ENTRYENTITY = "entryentity";

    /**
     * Key of the tree view that shows the parameters of the selected card row and whose clicked
     * node is stored for OK.
     */
    private static String SHOW_FROM_TREEVIEW = "select_param_treeview";

    // 可选参数在缓存中的key
    private static final String GROUPED_REFERENCE_PARAMS_CACHE_KEY = "GROUPED_REFERENCE_PARAMS";

    /**
     * Wires the OK and Cancel buttons, tree node clicks and card row clicks to this plugin;
     * without these the page cache holds no selection and the tree is never refreshed.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel");
        this.<TreeView>getControl(SHOW_FROM_TREEVIEW).addTreeNodeClickListener(this);
        this.<CardEntry>getControl(NODE_ENTRYENTITY).addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 从缓存中获取可选参数
        Map<String, List<RefrenceParam>> groupedParams = this.getGroupedReferenceParamsFromCache();
        if (MapUtils.isNotEmpty(groupedParams)) {
            // 加载流程变量的参数树
            // 判断是否存在全局变量或者会话变量,存在则加载流程变量
            if (groupedParams.containsKey("global") || groupedParams.containsKey("session")) {
                // One synthetic row with node_key 0 and group process_variable stands for global
                // and session variables together; refreshParamList sends that group to
                // loadProcessVariable.
                int row = this.getModel().createNewEntryRow(NODE_ENTRYENTITY);
                this.getModel().setValue("node_key", 0, row);
                this.getModel().setValue("node_name", ResManager.loadKDString("任务流变量", "FlowTreeViewPlugin_1", "ai-gai-plugin", new Object[0]), row);
                this.getModel().setValue("node_group", "process_variable", row);
            }
            // 加载节点参数树
            for (Map.Entry<String, List<RefrenceParam>> entry : groupedParams.entrySet()) {
                // 获取每个分组的第一个元素 / 取决于这里只会有一个父节点
                RefrenceParam refrenceParam = entry.getValue().get(0);
                // Only the first parameter of a group is read, to label the row, so every
                // parameter in a group is expected to share node id, name and group.
                String paramGroup = refrenceParam.getParamGroup();
                int nodeId = refrenceParam.getNodeId();
                // 如果是全局变量 / 容错处理
                if (nodeId == 0 && ("global".equals(paramGroup) || "session".equals(paramGroup))) {
                    // Global or session groups on node 0 are already covered by the
                    // process-variable row added above, so they get no row of their own.
                    continue;
                }
                int row = this.getModel().createNewEntryRow(NODE_ENTRYENTITY);
                this.getModel().setValue("node_key", refrenceParam.getNodeId(), row);
                this.getModel().setValue("node_name", refrenceParam.getNodeName(), row);
                this.getModel().setValue("node_group", refrenceParam.getParamGroup(), row);
            }
        }
    }

    /**
     * Picks the row to select: the row whose node_key equals the node id parsed from
     * referenceParamFullPath, or row 0 when there is no path or no row matches.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 获取当前选中行
        DynamicObjectCollection entryData = this.getModel().getEntryEntity(NODE_ENTRYENTITY);
        int size = entryData.size();

        int selectRowed = 0;
        if (size > 0) {
            // 从自定义参数中获取参考参数的路径
            Optional<NodeParamPath> nodeParamPath = this.getNodeParamPathFromCustomParam();
            if (nodeParamPath.isPresent()) {
                // 遍历现有的节点列表,找到当前选中的行
                DynamicObjectCollection entryEntities = this.getModel().getEntryEntity(NODE_ENTRYENTITY);
                int entryEntitiesSize = entryEntities.size();
                for (int i = 0; i < entryEntitiesSize; i++) {
                    DynamicObject entryEntity = entryEntities.get(i);
                    Object nodeKey = entryEntity.get("node_key");
                    if (nodeParamPath.get().getNodeId().equals(nodeKey)) {
                        selectRowed = i;
                        break;
                    }
                }
            }
            // Runs only when the entry has rows, so an empty entry selects nothing.
            this.<CardEntry>getControl(NODE_ENTRYENTITY).selectRows(selectRowed);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        if (evt.getSource() instanceof CardEntry && NODE_ENTRYENTITY.equals(((CardEntry) evt.getSource()).getKey())) {
            int row = evt.getRow();
            this.refreshParamList(row);
        }
    }

    /**
     * Fills the tree view for one card row. For a row with node_key 5 and node_group output, the
     * lookup key is "5#output", and each parameter in that group is resolved to a ParamDefinition
     * before the tree is built. A negative row or a null node_key leaves the tree untouched.
     */
    private void refreshParamList(int row) {
        if (row < 0) {
            return;
        }
        Object nodeIdObj = this.getModel().getValue("node_key", row);
        if (nodeIdObj == null) {
            return;
        }
        // node_key must hold integer text here, or parseInt throws.
        int currentNodeId = Integer.parseInt(nodeIdObj.toString());
        // 从缓存中获取可选参数
        Map<String, List<RefrenceParam>> groupedParams = this.getGroupedReferenceParamsFromCache();
        // 获取节点分组
        String nodeGroup = (String)this.getModel().getValue("node_group", row);

        // 获取流程配置的运行时
		Flow flow = this.getFlowEditingContextFromThreadLocal().getService(ModelService.class)
				.getFlow();
        // Read before the branch because both the process-variable path and the node path need its
        // onlySelectTopNode flag.
        RefrenceDataConfig refrenceDataConfig = this.getReferenceDataConfigFromCustomParam();

        // 判断是否是流程变量
        if ("process_variable".equals(nodeGroup)) {
            // The process-variable row has its own tree built from the global and session groups,
            // so the node-key lookup below is skipped.
            this.loadProcessVariable(flow, groupedParams, refrenceDataConfig.isOnlySelectTopNode());
            return;
        }

        // 生成当前节点的参数树
        List<RefrenceParam> sameNodeParams = groupedParams.get(String.format("%s%s%s", currentNodeId, "#", nodeGroup));
        // 找不到
        if (CollectionUtils.isEmpty(sameNodeParams)) {
            // No parameters under this node and group: the tree keeps whatever it showed before.
            return;
        }
        List<ParamDefinition> paramDefinitions = new ArrayList<>();
        for (RefrenceParam refrenceParam : sameNodeParams) {
            // 提供一个本动作的参考节点
            int nodeIdFromCustomParam = this.getNodeIdFromCustomParam();
            if (flow.isExistsTransfer(nodeIdFromCustomParam)) {
                Transfer transferById = flow.findTransferById(nodeIdFromCustomParam);
                nodeIdFromCustomParam = transferById.getToNodeId();
            }

            String paramName = refrenceParam.getParamName();
            // Node id -1 stands for the start node and is swapped for its real id; after the first
            // pass currentNodeId is no longer -1, so the swap happens at most once.
            currentNodeId = currentNodeId == -1 ? flow.getStart().getId() : currentNodeId; // Start节点的nodeId
            // 输入参数应该为 / 这个动作前的输出参数和
            Action refAction = flow.findActionById(currentNodeId);
            // Parameter names ending in "[index]" on an ArrayBlockAction only resolve after
            // compileArrayParamReference has run on the flow.
            if (paramName.endsWith("[index]") && refAction instanceof ArrayBlockAction) {
                ((ArrayBlockAction)refAction).compileArrayParamReference(flow);
            }
            // Looks the parameter up in the flow as seen from the reference action; when nothing
            // is found there, it falls back to the editing list from RefrenceDataConfig.
            Optional<ParamDefinition> paramDefinition = FlowConfigParamHelper.findParentParamDefinition(flow,
                    flow.findActionById(nodeIdFromCustomParam), String.valueOf(currentNodeId), refrenceParam.getParamName());
            if (!paramDefinition.isPresent()) {
                paramDefinition = findParamFromEditingParams(currentNodeId, refrenceParam.getParamName());
            }
            paramDefinition.ifPresent(paramDefinitions::add);
        }
        // Parameters that resolve nowhere are dropped, and when none resolve the tree is not
        // regenerated.
        if (!paramDefinitions.isEmpty()) {
            // 从自定义参数中获取参考参数的路径
            Optional<NodeParamPath> nodeParamPath = this.getNodeParamPathFromCustomParam();
            // The parsed path is passed so the tree can mark the parameter already referenced; it
            // is null when no path was supplied.
            ParamDefinitionTreeHelper.generateParamTreeList(this.getView(), SHOW_FROM_TREEVIEW
                    , nodeIdObj.toString(), paramDefinitions, nodeParamPath.orElse(null), refrenceDataConfig.isOnlySelectTopNode());
        }
    }

    /**
     * OK resolves the clicked tree node and returns it to the parent, then closes; Cancel only
     * closes.
     */
    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            String key = ((Button) source).getKey();
            if ("btnok".equals(key)) {
                // Set by treeNodeClick; when nothing was clicked it is null and OK returns null to
                // the parent.
                String treeNodeId = this.getPageCache().get("treeNodeId");
                ParamDefinition newParamDefinition = null;
                if (treeNodeId != null) {
                    // The root node is not a parameter, so the dialog stays open and shows a
                    // prompt.
                    if (treeNodeId.equals("root")) {
                        this.getView().showConfirm(ResManager.loadKDString("请选择一个具体的参数", "FlowTreeViewPlugin_0", "ai-gai-plugin", new Object[0]), MessageBoxOptions.OK);
                        return;
                    }
                    NodeParamPath paramPath = ParamDefinitionTreeHelper.getNodeParamPath(this.getView(), treeNodeId);
                    // 获取最新的配置数据
					Flow flow = this.getFlowEditingContextFromThreadLocal().getService(ModelService.class)
							.getFlow();

                    // The node id is taken from the current card row; if that row has no node_key
                    // the dialog stays open and returns nothing.
                    int rowIndex = this.getModel().getEntryCurrentRowIndex(NODE_ENTRYENTITY);
                    Object nodeIdObj = this.getModel().getValue("node_key", rowIndex);
                    if (nodeIdObj == null) {
                        return;
                    }
                    // 提供一个本动作的参考节点
                    int nodeIdFromCustomParam = this.getNodeIdFromCustomParam();
                    if (flow.isExistsTransfer(nodeIdFromCustomParam)) {
                        Transfer transferById = flow.findTransferById(nodeIdFromCustomParam);
                        nodeIdFromCustomParam = transferById.getToNodeId();
                    }

                    String paramName = paramPath.getOutputParamName();
                    // 输入参数应该为 / 这个动作前的输出参数和
                    int refNodeId = paramPath.getNodeIdAtInt();
                    refNodeId = refNodeId == -1 ? flow.getStart().getId() : refNodeId; // Start节点的nodeId
                    Action refAction = flow.findActionById(refNodeId);
                    if (paramName.endsWith("[index]") && refAction instanceof ArrayBlockAction) {
                        ((ArrayBlockAction)refAction).compileArrayParamReference(flow);
                    }
                    Optional<ParamDefinition> paramDefinition = FlowConfigParamHelper.findParentParamDefinition(flow,
                            flow.findActionById(nodeIdFromCustomParam), String.valueOf(refNodeId), paramPath.getOutputParamName());
                    if (!paramDefinition.isPresent()) {
                        paramDefinition = findParamFromEditingParams(refNodeId, paramPath.getOutputParamName());
                    }

                    if (paramDefinition.isPresent()) {
                        // The found definition and the chosen path are combined into the returned
                        // reference; if no definition was found, null is returned.
                        newParamDefinition = ParamReferenceHelper.resolveReference("param", paramDefinition.get(), paramPath);
                    }
                }
                this.getView().returnDataToParent(newParamDefinition);
                this.getView().close();
            } else if ("btncancel".equals(key)) {
                this.getView().close();
            }
        }
    }

    /**
     * Matches only when nodeId is the node that RefrenceDataConfig describes; it returns the first
     * editing parameter whose name equals paramName, or empty for a null or empty list.
     */
    private Optional<ParamDefinition> findParamFromEditingParams(int nodeId, String paramName) {
        RefrenceDataConfig config = getReferenceDataConfigFromCustomParam();
        List<ParamDefinition> edittingParamList = config.getEditingParamList();
        if (nodeId != config.getNodeId() || edittingParamList == null || edittingParamList.isEmpty()) {
            return Optional.empty();
        }
        for (ParamDefinition param : edittingParamList) {
            if (param.getName().equals(paramName)) {
                return Optional.of(param);
            }
        }
        return Optional.empty();
    }

    /**
     * Uses the context already held by FlowEditingContext; otherwise it finds the process view
     * from the processPageId custom parameter, or from the grandparent view when that id is blank,
     * and initialises the context from it.
     */
    private FlowEditingContext getFlowEditingContextFromThreadLocal() {
        // 检查flow配置是否存在
        FlowEditingContext context = FlowEditingContext.get();
        if (context == null) {
            // 从自定义参数中获取
            String processPageId = this.getView().getFormShowParameter().getCustomParams().getOrDefault("processPageId", "").toString();
            IFormView processView;
            // 无plugin的方式获取processView
			if (StringUtils.isBlank(processPageId)) {
				processView = this.getView().getParentView().getParentView();
			} else {
				processView = this.getView().getViewNoPlugin(processPageId);
			}

            // 初始化flow的上下文
            FlowEditingContext.initContext(processView, this.getView());
        }
        return FlowEditingContext.get();
    }

    /**
     * 从缓存中获取参考参数数据
     * @return Map<String, List<RefrenceParam>>
     */
    private Map<String, List<RefrenceParam>> getGroupedReferenceParamsFromCache() {
        // Cache hit: the stored JSON is parsed back into the map. Cache miss: the referenceable
        // parameters for the custom nodeId are grouped by getCombineValueForGroup, and the map is
        // stored and returned.
        String groupedReferenceParamsJson = this.getPageCache().get(GROUPED_REFERENCE_PARAMS_CACHE_KEY);
        if (StringUtils.isBlank(groupedReferenceParamsJson)) {
            // 获取需要用到的参数上下文
            FlowEditingContext flowEditingContext = this.getFlowEditingContextFromThreadLocal();
            // 获取流程配置的运行时
            ModelService modelService = flowEditingContext.getService(ModelService.class);

            // 需要的数据范围
            RefrenceDataConfig refrenceDataConfig = this.getReferenceDataConfigFromCustomParam();

            // 提供一个本动作的参考节点
            int nodeId = getNodeIdFromCustomParam();

            List<RefrenceParam> referenceParams = new ArrayList<>(8);
            referenceParams.addAll(modelService.getRefrenceParamManager()
                    .getCanRefrenceParamList(nodeId, refrenceDataConfig));
            // LinkedHashMap keeps the groups in the order they are first seen, which becomes the
            // order of the card rows.
            Map<String, List<RefrenceParam>> groupedParams = referenceParams.stream()
                    .collect(Collectors.groupingBy(RefrenceParam::getCombineValueForGroup,
                            LinkedHashMap::new, Collectors.toCollection(ArrayList::new)));
            // 先转换成集合
            List<Map.Entry<String, List<RefrenceParam>>> entryList = new ArrayList<>(groupedParams.entrySet());
            // Group order is reversed before caching, so groups A, B, C become C, B, A, and
            // afterCreateNewData adds rows in that order.
            Collections.reverse(entryList);
            // 再转回成Map
            Map<String, List<RefrenceParam>> reversedGroupedParams = new LinkedHashMap<>();
            entryList.forEach(entry -> reversedGroupedParams.put(entry.getKey(), entry.getValue()));

            // 存入缓存
            this.getPageCache().put(GROUPED_REFERENCE_PARAMS_CACHE_KEY, JSON.toJSONString(reversedGroupedParams));
            return reversedGroupedParams;
        }
        return JSON.parseObject(groupedReferenceParamsJson, new TypeReference<Map<String, List<RefrenceParam>>>() {

        });
    }

    /**
     * The nodeId custom parameter must be present and hold integer text, since toString and
     * parseInt are applied without checks.
     */
    private int getNodeIdFromCustomParam() {
        Object nodeId = this.getView().getFormShowParameter().getCustomParam("nodeId");
        return Integer.parseInt(nodeId.toString());
    }

    /**
     * Empty when referenceParamFullPath is missing or blank; otherwise it is parsed into a node
     * and output-parameter path.
     */
    private Optional<NodeParamPath> getNodeParamPathFromCustomParam() {
        Object referenceParamFullPath = this.getView().getFormShowParameter().getCustomParam("referenceParamFullPath");
        if (referenceParamFullPath == null || StringUtils.isBlank(referenceParamFullPath.toString())) {
            return Optional.empty();
        }
        return Optional.of(ParamPathHelper.parseFullPath(referenceParamFullPath.toString()));
    }

    /**
     * The config is stored under the simple class name of RefrenceDataConfig and must be present,
     * as toString is called on it directly.
     */
    private RefrenceDataConfig getReferenceDataConfigFromCustomParam() {
        Object referenceDataConfig = this.getView().getFormShowParameter()
                .getCustomParam(RefrenceDataConfig.class.getSimpleName());
        return RefrenceDataConfig.parse(referenceDataConfig.toString());
    }

    /**
     * Only records the choice; resolution waits until OK.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String treeNodeId = (String)evt.getNodeId();
        this.getPageCache().put("treeNodeId", treeNodeId);
    }

    @Override
    public void destory() {
        super.destory();
        // Releases the flow context that getFlowEditingContextFromThreadLocal may have set up.
        FlowEditingContext.release();
    }

    /**
     * Builds the global tree and then the session tree, each under a disabled root node, and looks
     * up each parameter from the start node with node id "0". The global tree is built only when
     * global parameters exist and passes true as the last argument; the session tree is always
     * built and passes true only when no global tree was built.
     */
    private void loadProcessVariable(Flow flow, Map<String, List<RefrenceParam>> groupedParams, boolean onlySelectTopNode) {
        Start start = flow.getStart();
        List<RefrenceParam> globalRefParams = groupedParams.getOrDefault("global", new ArrayList<>(0));
        if (!globalRefParams.isEmpty()) {
            List<ParamDefinition> globalParams = new ArrayList<>(globalRefParams.size());
            globalRefParams.forEach(param -> {
                String paramName = param.getParamName();
                // 从开始节点,找到对应的参数属性
                Optional<ParamDefinition> optionParam = FlowConfigParamHelper.findParentParamDefinition(flow, start,
                        "0", paramName);
                optionParam.ifPresent(globalParams::add);
            });
            TreeNode globalRootNode = new TreeNode(null, "global", ResManager.loadKDString("全局变量", "FlowTreeViewPlugin_2", "ai-gai-plugin", new Object[0]), true);
            globalRootNode.setDisabled(true);
            // 生成参数树
            ParamDefinitionTreeHelper.generateParamTreeList(this.getView(), SHOW_FROM_TREEVIEW,
                    "0", globalParams, globalRootNode,
                    this.getNodeParamPathFromCustomParam().orElse(null), onlySelectTopNode, true);
        }
        List<RefrenceParam> sessionRefParams = groupedParams.getOrDefault("session", new ArrayList<>(0));
        List<ParamDefinition> sessionParams = new ArrayList<>(sessionRefParams.size());
        if (!sessionRefParams.isEmpty()) {
            sessionRefParams.forEach(param -> {
                String paramName = param.getParamName();
                // 从开始节点,找到对应的参数属性
                Optional<ParamDefinition> optionParam = FlowConfigParamHelper.findParentParamDefinition(flow, start,
                        "0", paramName);
                optionParam.ifPresent(sessionParams::add);
            });
        }
        // The session root is built even when there are no session parameters, so the
        // process-variable row always shows it.
        TreeNode sessionRootNode = new TreeNode(null, "session", ResManager.loadKDString("会话变量", "FlowTreeViewPlugin_3", "ai-gai-plugin", new Object[0]), true);
        sessionRootNode.setDisabled(true);
        ParamDefinitionTreeHelper.generateParamTreeList(this.getView(), SHOW_FROM_TREEVIEW,
                "0", sessionParams, sessionRootNode,
                this.getNodeParamPathFromCustomParam().orElse(null), onlySelectTopNode, globalRefParams.isEmpty());
    }

}
