/*
 * Upgrades a saved task flow to the VARIABLE parameter mode and can restore it from a backup copy.
 * Toolbar clicks on update or rollback are validated first, then confirmed in a message box.
 * confirmCallBack reloads the "gai_process" record, decodes its Base64 flow and checks the current
 * mode before acting. An upgrade saves the original encoded flow to "gai_process_backup" under the
 * same primary key, then migrates and saves the flow; a rollback writes the backup back. Both
 * paths then refresh the designer's ModelService and send an "init" action so the client redraws
 * the flow.
 */
package kd.ai.gai.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.ActionBaseInfo;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.flow.param.execution.ParamMode;
import kd.ai.gai.core.flow.param.legacy.LegacyMigrationHelper;
import kd.ai.gai.core.util.RecommendNodeUtil;
import kd.ai.gai.plugin.common.CustomControlAction;
import kd.ai.gai.plugin.flow.FlowDesigner;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.event.InitEventHandler;
import kd.ai.gai.plugin.flow.services.FlowActionService;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.ai.gai.plugin.flow.services.ValidateService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 支持复杂参数的版本升级插件
 */
public class GaiProcessUpdatePlugin extends AbstractFormPlugin {

	/**
	 * App id passed to ResManager with every localized message in this class.
	 */
	private static final String SYSTEM = "ai-gai-plugin";

	private static final String BTN_UPDATE = "update";
	private static final String BTN_ROLLBACK = "rollback";

	/**
	 * Callback ids tell confirmCallBack which confirmation dialog was closed.
	 */
	private static final String CONFIRM_UPDATE = "confirmUpdate";

	private static final String CONFIRM_ROLLBACK = "confirmRollback";

	/**
	 * Created lazily and reused, so every service lookup goes through the same editing context
	 * bound to this view.
	 */
	private FlowDesigner flowDesigner;

	private FlowDesigner getFlowDesigner() {
		if (flowDesigner == null) {
			flowDesigner = new FlowDesigner(this.getView());
		}
		return flowDesigner;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both the update and rollback items live on the "tbmain" toolbar.
		this.addItemClickListeners("tbmain"); // 添加工具栏按钮监听
	}

	@Override
	public void afterBindData(EventObject e) {
		Flow flow = getModelService().getFlow();
		// A flow with no id falls back to 0, so the backup lookup finds nothing and rollback stays
		// hidden.
		Long flowId = getFlowId().orElse(0L);
		DynamicObject backupData = BusinessDataServiceHelper.loadSingleFromCache(flowId, "gai_process_backup");
		// A VARIABLE flow is already upgraded, so update is hidden and rollback shows only when a
		// backup row exists for this id; any other mode shows update and hides rollback.
		if (ParamMode.VARIABLE.name().equals(flow.getParamMode())) {
			this.getView().setVisible(false, BTN_UPDATE);
			this.getView().setVisible(backupData != null, BTN_ROLLBACK);
		} else {
			this.getView().setVisible(true, BTN_UPDATE);
			this.getView().setVisible(false, BTN_ROLLBACK);
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		if (BTN_UPDATE.equals(evt.getItemKey()) || BTN_ROLLBACK.equals(evt.getItemKey())) {
			// A true result from validateFlow cancels the click, so itemClick and its confirmation
			// never run.
			boolean iscancel = getFlowDesigner().getEditingContext().getService(ValidateService.class).validateFlow();
			if (iscancel) {
				evt.setCancel(true);
				return;
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if (BTN_UPDATE.equals(evt.getItemKey())) {
			// The upgrade works on the record loaded from the database, so unsaved form edits
			// would not be part of it; the user is asked to save first. Rollback has no such
			// check.
			boolean dataChanged = getModel().getDataChanged();
			if (dataChanged) {
				this.getView().showTipNotification(ResManager.loadKDString("检测到您有更改内容，请保存后再升级。", "GaiProcessUpdatePlugin_0", SYSTEM));
				return;
			}
			this.getView().showConfirm(ResManager.loadKDString("即将为您升级当前任务流数据至支持复杂参数，升级后请务必完成功能测试后再上线。\r\n是否确定？", "GaiProcessUpdatePlugin_1", SYSTEM), MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONFIRM_UPDATE));
		} else if (BTN_ROLLBACK.equals(evt.getItemKey())) {
			this.getView().showConfirm(ResManager.loadKDString("即将回退当前任务流数据至升级前的版本，此操作不可逆，会清除升级后更新的相关配置，请谨慎操作！\r\n是否确定？", "GaiProcessUpdatePlugin_2", SYSTEM), MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONFIRM_ROLLBACK));
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		String callBackId = evt.getCallBackId();
		MessageBoxResult result = evt.getResult();
		if (CONFIRM_UPDATE.equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(result)) {
				// A flow without an id has never been saved, so there is no record to load.
				long primaryKeyValue = getFlowId().orElseThrow(() -> new RuntimeException(ResManager.loadKDString("流程ID为空, 请保存后重新打开该流程", "GaiProcessUpdatePlugin_15173770", SYSTEM)));
				// 加载任务流
				DynamicObject originData = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "gai_process");
				String flowStr = originData.getString("flow");
				Flow flow = JsonUtil.fromBase64String(flowStr);
				// Without this guard a second upgrade would overwrite the backup with already
				// migrated data.
				if (ParamMode.VARIABLE.name().equals(flow.getParamMode())) {
					this.getView().showTipNotification(ResManager.loadKDString("已是新版任务流， 无需升级", "GaiProcessUpdatePlugin_15173771", SYSTEM));
					return;
				}
				// 作为备份
				backupFlow(originData, flowStr);
				// 更新节点入参出参配置
				updateNewFlow(originData, flow);
				// Reached only after both the backup and the migrated flow have been saved.
				this.getView().showSuccessNotification(ResManager.loadKDString("升级成功", "GaiProcessUpdatePlugin_15173772", SYSTEM));
				this.getView().updateView();
			}
		} else if (CONFIRM_ROLLBACK.equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(result)) {
				long primaryKeyValue = getFlowId().orElseThrow(() -> new RuntimeException(ResManager.loadKDString("流程ID为空, 请保存后重新打开该流程", "GaiProcessUpdatePlugin_15173773", SYSTEM)));
				// 加载任务流
				DynamicObject originData = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "gai_process");
				String flowStr = originData.getString("flow");
				Flow flow = JsonUtil.fromBase64String(flowStr);
				// Only a VARIABLE flow can have been produced by an upgrade, so any other mode is
				// refused.
				if (!ParamMode.VARIABLE.name().equals(flow.getParamMode())) {
					this.getView().showTipNotification(ResManager.loadKDString("非新版任务流， 无需恢复", "GaiProcessUpdatePlugin_15173774", SYSTEM));
					return;
				}
				// 查询备份数据
				DynamicObject backupData = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyValue, "gai_process_backup");
				// A backup row exists only if an upgrade has run for this flow id.
				if (backupData == null) {
					this.getView().showTipNotification(ResManager.loadKDString("无升级过程数据， 无法恢复， 请确认是否为升级任务流", "GaiProcessUpdatePlugin_15173775", SYSTEM));
					return;
				}
				// 回退
				rollbackFlow(originData, backupData);
				this.getView().showSuccessNotification(ResManager.loadKDString("恢复成功", "GaiProcessUpdatePlugin_15173776", SYSTEM));
				this.getView().updateView();
			}
		}

	}

	/**
	 * Takes the id from the flow held in ModelService; it is empty when that flow has no id.
	 */
	private Optional<Long> getFlowId() {
		ModelService modelService = getModelService();
		Flow flow = modelService.getFlow();
		return Optional.ofNullable(flow.getId());
	}

	private ModelService getModelService() {
		return getFlowDesigner().getEditingContext().getService(ModelService.class);
	}

	/**
	 * 备份任务流
	 */
	private void backupFlow(DynamicObject originData, String flowStr) {
		// The backup row reuses the process record's primary key, so each flow has at most one
		// backup and it can be found by the same id.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("gai_process_backup"); // 获取备份实体元数据
		DynamicObject backupData = new DynamicObject(dataEntityType);
		backupData.set("id", originData.getPkValue());
		backupData.set("billno", originData.getString("number"));
		// Keeps the encoded string undecoded, so rollback can write back exactly what was stored.
		backupData.set("flow_tag", flowStr);
		// A later upgrade, for example upgrade then rollback then upgrade, replaces the older
		// backup instead of inserting a second row.
		boolean exists = QueryServiceHelper.exists("gai_process_backup", originData.getPkValue());
		if (exists) {
			SaveServiceHelper.update(new DynamicObject[]{backupData});
		} else {
			SaveServiceHelper.save(new DynamicObject[]{backupData});
		}
	}

	/**
	 * 更新任务流
	 */
	private void updateNewFlow(DynamicObject originData, Flow flow) {
		Start start = flow.getStart();
		End end = flow.getEnd();
		List<Action> actions = flow.getActions();
		// The return values are not used, so the migrated settings must be carried by the flow
		// object itself when it is serialized below.
		LegacyMigrationHelper.migrateNode(start);
		LegacyMigrationHelper.migrateNode(end);
		for (Action action : actions) {
			LegacyMigrationHelper.migrateNode(action);
		}
		// The mode is set after migration; afterBindData and confirmCallBack both read this marker
		// to decide what is allowed.
		flow.setParamMode(ParamMode.VARIABLE.name());
		String flowStr = JsonUtil.toBase64String(flow);
		originData.set("flow", flowStr);
		// The record is persisted first, then the designer's in-memory flow is replaced so the
		// open editor matches the stored data.
		SaveServiceHelper.update(originData);
		getModelService().updateFlow(flow);
		sendInitAction(flow);
	}

	/**
	 * 恢复任务流
	 */
	private void rollbackFlow(DynamicObject originData, DynamicObject backupData) {
		// flow_tag holds the pre-upgrade flow in the same Base64 form as the "flow" column.
		String flowStr = backupData.getString("flow_tag");
		originData.set("flow", flowStr);
		SaveServiceHelper.update(originData);

		Flow originFlow = JsonUtil.fromBase64String(flowStr);
		// Replacing only the model's flow would keep change and delete markers recorded against
		// the upgraded flow, so both managers are cleared afterwards.
		getModelService().updateFlow(originFlow);
		// 清空修改标识
		FlowEditingContext.get().getService(ModelService.class).getNodeDataManager().clear();
		// 清空删除标识
		FlowEditingContext.get().getService(ModelService.class).getDeleteDataManager().clear();
		sendInitAction(originFlow);

	}

	/**
	 * 发送初始化action
	 */
	private void sendInitAction(Flow flow) {
		// The "init" action carries the whole flow JSON plus per-node base info, so the client
		// rebuilds the canvas from it.
		CustomControlAction action = new CustomControlAction("init");
		// Recommend nodes are removed only before serializing for the client; both callers have
		// already saved the record by this point.
		RecommendNodeUtil.removeRecommendNode(flow);
		action.setValue(JsonUtil.toJson(flow));
		List<ActionBaseInfo> actionBaseInfoList = InitEventHandler.getActionBaseInfoByFlow(flow);
		// 设置节点基础信息
		action.setActionBaseInfos(JsonUtil.toJson(actionBaseInfoList));
		getFlowDesigner().getEditingContext().getService(FlowActionService.class).sendAction(action);
	}
}
