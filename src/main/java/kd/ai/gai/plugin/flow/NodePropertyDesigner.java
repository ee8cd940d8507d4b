/*
 * Supports a flow designer's property form for one node, or for one transfer when the node type is
 * Condition. It reads the node id and type from the form's custom parameters and finds the
 * AbstractGaiProcessSetPlugin among the view's plugins. It reaches the flow, node cache,
 * validation and action services through a FlowEditingContext created lazily from the parent view.
 * Form data comes from a cached NodeConfigData draft if one exists, otherwise from the flow.
 * Saving first validates through the plugin: data that fails is cached as a draft, and data that
 * passes and has changed is written into the flow. Name, info and icon changes are sent as
 * CustomControlActions through FlowActionService.
 */
package kd.ai.gai.plugin.flow;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.engine.flow.ActionBaseInfo;
import kd.ai.gai.core.engine.flow.ArrayBlockAction;
import kd.ai.gai.core.engine.flow.Condition;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.plugin.AbstractGaiProcessSetPlugin;
import kd.ai.gai.plugin.common.CustomControlAction;
import kd.ai.gai.plugin.common.NodeConfigData;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.event.IEventHandler;
import kd.ai.gai.plugin.flow.model.NodeDataManager;
import kd.ai.gai.plugin.flow.model.RefrenceParamManager;
import kd.ai.gai.plugin.flow.model.ValidateInfoManager;
import kd.ai.gai.plugin.flow.services.FlowActionService;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.ai.gai.plugin.flow.services.ValidateService;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class NodePropertyDesigner {
	protected final static Log logger = LogFactory.getLog(NodePropertyDesigner.class);
	private final static String KEY_NAME = "name";
	private final static String KEY_DESC = "desc";
	private final static String KEY_RELATION = "relation";
	/**
	 * The first matching plugin on the view, or null if there is none. initData, saveNodeData,
	 * cacheNodeData and needPreCheckEvent all call into it.
	 */
	private AbstractGaiProcessSetPlugin designerPlugin;
	private FlowEditingContext flowEditingContext;
	private NodeDataManager nodeDataManager;
	private ValidateService validateService;
	/**
	 * Set only by loadEntityFromCache. initData skips loading from the flow when it is true, so
	 * loadEntityFromCache has to run before initData for the draft to take effect.
	 */
	private boolean isDataLoadedFromCache;
	private IFormView nodePropertyView;
	/**
	 * For a Condition this id is looked up as a transfer, not as a node.
	 */
	private int nodeId;
	private ProcessNodeType nodeType;

	public NodePropertyDesigner(IFormView nodePropertyView) {
		this.initialize(nodePropertyView);
	}

	/**
	 * Both custom parameters must be present as Integers. A missing value throws a
	 * NullPointerException when it is unboxed.
	 */
	final void initialize(IFormView nodePropertyView) {
		this.nodePropertyView = nodePropertyView;
		this.designerPlugin = this.getNodeDesignerPlugin(this.nodePropertyView);
		this.nodeId = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeId");
		int nodeTypeRawValue = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeType");
		this.nodeType = ProcessNodeType.valueOf(nodeTypeRawValue);

	}

	/**
	 * Returns the first plugin, in the proxy's order, that extends AbstractGaiProcessSetPlugin, or
	 * null if none does.
	 */
	private AbstractGaiProcessSetPlugin getNodeDesignerPlugin(IFormView nodePropertyView) {
		FormViewPluginProxy formViewPluginProxy = nodePropertyView
				.getService(FormViewPluginProxy.class);
		List<IFormPlugin> plugins = formViewPluginProxy.getPlugIns();

		for (IFormPlugin plugin : plugins) {
			if (plugin instanceof AbstractGaiProcessSetPlugin) {
				return (AbstractGaiProcessSetPlugin) plugin;
			}
		}

		return null;
	}

	public IFormView getView() {
		return this.nodePropertyView;
	}

	public IDataModel getModel() {
		return this.nodePropertyView.getModel();
	}

	/**
	 * The context is created once from the parent view and this view, then kept in the field. The
	 * getters below reach their services through it.
	 */
	public FlowEditingContext getFlowEditingContext() {
		if (this.flowEditingContext == null) {
			FlowEditingContext.initContext(this.getView().getParentView(), this.getView());
			this.flowEditingContext = FlowEditingContext.get();
		}

		return this.flowEditingContext;
	}

	/**
	 * Cached after the first lookup, like the validation service. The reference-parameter manager,
	 * validation-info manager and flow are fetched again on every call.
	 */
	public NodeDataManager getNodeDataManager() {
		if (this.nodeDataManager == null) {
			this.nodeDataManager = this.getFlowEditingContext().getService(ModelService.class)
					.getNodeDataManager();
		}

		return this.nodeDataManager;
	}

	public RefrenceParamManager getRefrenceParamManager() {
		return this.getFlowEditingContext().getService(ModelService.class).getRefrenceParamManager();
	}

	public ValidateInfoManager getValidateInfoManager() {
		return this.getFlowEditingContext().getService(ModelService.class).getValidateInfoManager();
	}

	public ValidateService getValidateService() {
		if (this.validateService == null) {
			this.validateService = this.getFlowEditingContext().getService(ValidateService.class);
		}

		return this.validateService;
	}

	public Flow getFlow() {
		return this.getFlowEditingContext().getService(ModelService.class).getFlow();
	}

	public int getNodeId() {
		return this.nodeId;
	}

	public ProcessNodeType getNodeType() {
		return this.nodeType;
	}

	public boolean isDataLoadedFromCache() {
		return this.isDataLoadedFromCache;
	}

	public boolean isAddNew() {
		return this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW;
	}

	/**
	 * Returns null, and clears the cache flag, when there is no entry for this node or its
	 * serialized entity is empty.
	 */
	public DynamicObject loadEntityFromCache() {
		NodeConfigData data = this.getNodeDataManager().get(this.getNodeId());
		DynamicObject nodeEntity = null;
		if (data != null && StringUtils.isNotEmpty(data.getDataEntity())) {
			nodeEntity = data.deSerializeDataEntity();
		}

		this.isDataLoadedFromCache = nodeEntity != null;
		return nodeEntity;
	}

	public void initData() {
		if (!this.isDataLoadedFromCache) {
			Flow flow = this.getFlow();
			int nodeId = this.getNodeId();
			String nodeName = "";
			String desc = "";
			// A Condition starts with the localized default name, which is replaced by the
			// condition's own name and description when the transfer has a condition.
			if (this.getNodeType() == ProcessNodeType.Condition) {
				if (!flow.isExistsTransfer(nodeId)) {
					// If the id is not in the flow, the method returns before setting any field or
					// calling the plugin's initData.
					return;
				}

				Transfer transfer = flow.findTransferById(nodeId);
				nodeName = ResManager.loadKDString("条件", "GaiProcessPlugin_5", "ai-gai-plugin", new Object[0]);
				if (transfer.getCondition() != null) {
					nodeName = transfer.getCondition().getName();
					desc = transfer.getCondition().getDesc();
				}
			} else {
				if (!flow.isExistsNode(nodeId)) {
					return;
				}

				Node node = flow.findNodeById(nodeId);
				nodeName = node.getName();
				desc = node.getDesc();
			}

			this.getModel().setValue("name", nodeName);
			this.getModel().setValue("desc", desc);
			// The plugin's initData runs after name and desc are set, so it sees them in the
			// model.
			this.designerPlugin.initData();
		}
	}

	/**
	 * Order of steps: validate through the plugin, then record the result. A result that is not
	 * PASS caches the form as a draft. A PASS on unchanged data returns early, without sending
	 * validation infos. A PASS on changed data drops the draft, writes to the flow and revalidates
	 * the referenced parameters. Any exception is recorded as an ERROR with its message, sent, and
	 * the data is cached.
	 */
	public void saveNodeData() {
		try {
			NodeValidateInfo validateInfo = this.designerPlugin.nodeValidate(this.getNodeType(), this.getNodeId());
			this.getValidateInfoManager().addNodeValidateInfo(validateInfo);
			if (!validateInfo.getStatus().equals(NodeValidateInfo.ValidateStatus.PASS.getValue())) {
				this.cacheNodeData();
			} else {
				if (!this.getModel().getDataChanged()) {
					return;
				}

				// Dropping the draft first means a later loadEntityFromCache finds nothing, and
				// initData reads the saved values from the flow.
				this.getNodeDataManager().remove(this.getNodeId());
				this.saveFlowData();
				this.getValidateService().validateNodeRefrenceParams(this.getNodeId(), this.getNodeType(), true);
			}

			this.getValidateService().sendNodeValidateInfos();
		} catch (Exception ex) {
			logger.error(ex);
			NodeValidateInfo validateInfo = new NodeValidateInfo();
			validateInfo.setNodeId(this.getNodeId());
			validateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
			validateInfo.setValidMessage(ex.getMessage());
			this.getValidateInfoManager().addNodeValidateInfo(validateInfo);
			this.getValidateService().sendNodeValidateInfos();
			this.cacheNodeData();
		}

	}

	private void cacheNodeData() {
		NodeConfigData nodeConfigData = new NodeConfigData();
		nodeConfigData.setNodeId(this.getNodeId());
		nodeConfigData.setConfigViewPageId(this.getView().getPageId());
		// Stores the full data entity as Base64, along with this view's page id. The plugin can
		// then add its own data before the entry is added to the node manager.
		nodeConfigData.setDataEntityToBase64(this.getModel().getDataEntity(true));
		this.designerPlugin.cacheData(nodeConfigData);
		this.getNodeDataManager().add(nodeConfigData);
	}

	private void saveFlowData() {
		Flow flow = this.getFlow();
		// A non-condition node inside a block whose block node is an ArrayBlockAction has that
		// block's parameter references recompiled before the plugin writes its data.
		if (this.getNodeType() != ProcessNodeType.Condition) {
			Node currentNode = flow.findNodeById(this.getNodeId());
			if (currentNode != null && currentNode.isBlockInnerNode()) {
				Node blockNode = flow.findNodeById(currentNode.getBlockNodeId());
				if ((Object) blockNode instanceof ArrayBlockAction) {
					((ArrayBlockAction) (Object) blockNode).compileParamReference(flow);
				}
			}
		}

		this.designerPlugin.saveDataToFlow(flow);
		// Name and desc are applied after the plugin's save, so the form values win over anything
		// the plugin wrote to those fields.
		this.updateNodeName(flow);
		this.getFlowEditingContext().getService(ModelService.class).updateFlow(flow);
		// Clearing the changed flag makes the next save with no edits return early in
		// saveNodeData.
		this.getModel().setDataChanged(false);
	}

	private void updateNodeName(Flow flow) {
		if (this.getNodeType() == ProcessNodeType.Condition) {
			Transfer transfer = flow.findTransferById(this.getNodeId());
			Condition condition = transfer.getCondition();
			if (condition != null) {
				condition.setName(this.getModel().getDataEntity().getString("name"));
				condition.setDesc(this.getModel().getDataEntity().getString("desc"));
				// valueOf throws if the stored relation is null or does not name an enum constant.
				// saveNodeData then records that exception as an ERROR.
				condition.setRelation(
						Condition.RelationType.valueOf(this.getModel().getDataEntity().getString("relation")));
			}
		} else {
			Node node = flow.findNodeById(this.getNodeId());
			if (node != null) {
				node.setName(this.getModel().getDataEntity().getString("name"));
				node.setDesc(this.getModel().getDataEntity().getString("desc"));
			}
		}

	}

	public void sendModifyNameAction(String nodeName) {
		// Sends a payload of {nodeId, nodeName}.
		CustomControlAction sendAction = new CustomControlAction("modifyName");
		JSONObject jsonValue = new JSONObject();
		jsonValue.put("nodeId", this.getNodeId());
		jsonValue.put("nodeName", nodeName);
		sendAction.setValue(jsonValue);
		this.getFlowEditingContext().getService(FlowActionService.class).sendAction(sendAction);
	}

	/**
	 * The value holds only nodeId. The info is sent as a JSON array with one element.
	 */
	public void sendModifyInfoAction(ActionBaseInfo actionBaseInfo) {
		CustomControlAction sendAction = new CustomControlAction("modifyInfo");
		JSONObject nodeIdJson = new JSONObject();
		nodeIdJson.put("nodeId", this.getNodeId());
		sendAction.setValue(nodeIdJson);
		List<ActionBaseInfo> actionBaseInfoList = Collections.singletonList(actionBaseInfo);
		sendAction.setActionBaseInfos(JsonUtil.toJson(actionBaseInfoList));
		this.getFlowEditingContext().getService(FlowActionService.class).sendAction(sendAction);
	}

	public void sendModifyIconAction(String icon) {
		CustomControlAction sendAction = new CustomControlAction("modifyIcon");
		JSONObject jsonValue = new JSONObject();
		jsonValue.put("nodeId", this.getNodeId());
		jsonValue.put("iconPath", icon);
		sendAction.setValue(jsonValue);
		this.getFlowEditingContext().getService(FlowActionService.class).sendAction(sendAction);
	}

	public void release() {
		FlowEditingContext.release();
	}

	/**
	 * Returns the plugin's pre-check event handler.
	 */
	public IEventHandler needPreCheckEvent() {
		return this.designerPlugin.getPreCheckEventHandler();
	}
}
