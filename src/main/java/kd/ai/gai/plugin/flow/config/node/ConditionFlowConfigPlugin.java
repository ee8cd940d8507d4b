/*
 * Drives the condition-node editor: initData copies the action's stored condition JSON into four
 * model fields, and afterBindData sends an init payload to the condition_control custom control,
 * which talks back through customEvent. A param-select event opens a reference-parameter tree
 * whose result returns through closedCallBack and is pushed back to the control. A save event runs
 * the conditionSave handler, rebuilds the action from the model and updates the flow. check()
 * gates saving on a non-blank condition_tag and a validatestatus of TRUE, and saveCondition turns
 * condition_tag into parsed conditions plus generated group parameters.
 */
package kd.ai.gai.plugin.flow.config.node;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.ConditionAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.FlowRequestActionType;
import kd.ai.gai.core.flow.condition.ConditionParser;
import kd.ai.gai.core.flow.condition.ConditionUtils;
import kd.ai.gai.core.flow.condition.Enum.Operator;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.config.helper.VarParamConverter;
import kd.ai.gai.plugin.flow.config.param.ParamTreeRefSelector;
import kd.ai.gai.plugin.flow.event.IEventHandler;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.services.FlowEventService;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.ai.gai.plugin.flow.services.ViewService;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;

/**
 * 条件节点配置
 */
public class ConditionFlowConfigPlugin extends AbstractFlowConfigPlugin<ConditionAction> {

	private static final String KEY_CONDITION_CONTROL = "condition_control";

	private static final String KEY_CONDITION = "condition";

	/**
	 * condition_tag is the field that check() and saveCondition read; tempcondition_tag is what
	 * the control is initialised with and what save events are compared against.
	 */
	private static final String KEY_CONDITION_TAG = "condition_tag";
	private static final String KEY_TEMP_CONDITION = "tempcondition";
	private static final String KEY_TEMP_CONDITION_TAG = "tempcondition_tag";

	private static final String KEY_VALIDATE_STATUS = "validatestatus";
	private static final String CALLBACK_SELECT_REF_PARAM = "callback_select_ref_param";
	private static final String EVENT_CONDITION_PARAM_SELECT = "condition_param_select";
	private static final String EVENT_CONDITION_PARAM_SAVE = "conditionSave";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.initConditionFilter();
	}
	
	@Override
	public void initData() {
		super.initData();
		Flow flow = getFlow();
		ConditionAction action = getAction(flow);
		// 原始的参数数据
		getModel().setValue(KEY_CONDITION, action.getConditionRowJson());
		getModel().setValue(KEY_CONDITION_TAG, action.getConditionRowJson());
		//最新配置数据
		getModel().setValue(KEY_TEMP_CONDITION, action.getConditionRowJson());
		getModel().setValue(KEY_TEMP_CONDITION_TAG, action.getConditionRowJson());
		
	}

	@Override
	protected Optional<String> check() {
		// Reads condition_tag rather than the temp field, so the check covers the same value that
		// saveCondition will store.
		Object conditionJson = getModel().getValue(KEY_CONDITION_TAG);
		if (StringUtils.isBlank(conditionJson)) {
			return Optional.of(ResManager.loadKDString("条件不能为空。", "ConditionFlowConfigPlugin_0",
					"ai-gai-plugin"));
		}
		Object validateStatus = getModel().getValue(KEY_VALIDATE_STATUS);
		// Only a stored Boolean TRUE passes; both null and false give the not-passed message.
		if (!Boolean.TRUE.equals(validateStatus)) {
			return Optional.of(ResManager.loadKDString("条件配置未通过。", "ConditionFlowConfigPlugin_1",
					"ai-gai-plugin"));
		}
		return Optional.empty();
	}

	public void saveDataToFlow(Flow flow) {
		super.saveDataToFlow(flow);
		// Condition data is written after the parent's save; a blank condition_tag leaves the
		// action's condition and parameters as they were.
		saveCondition(flow);
	}

	public void customEvent(CustomEventArgs e) {
		String key = e.getKey();
		String eventName = e.getEventName();
		String eventArgs = e.getEventArgs();
		if (KEY_CONDITION_CONTROL.equals(key)) {
			if (EVENT_CONDITION_PARAM_SELECT.equals(eventName)) {
				// 参数引用
				showParamRefSelectForm(eventArgs);
			} else if (EVENT_CONDITION_PARAM_SAVE.equals(eventName)) {
				JSONObject eventJson = JSONObject.parseObject(eventArgs);
				String param = eventJson.getString("param");
				Boolean validatePassed = eventJson.getBoolean("validatePassed");
				Object conditionJson = getModel().getValue(KEY_TEMP_CONDITION_TAG);
				// Sets up the editing context with the process view and this view before the
				// FlowEventService handlers and ModelService are looked up.
				FlowEditingContext.initContext(getGaiProcessView(), this.getView());
				// 如果没有修改配置
				// A new node has no condition yet (null), which the first save then fills.
				if (conditionJson != null && StringUtils.equals(param, conditionJson.toString()) && validatePassed) {
					// 配置未变化且校验通过，直接结束预检测
					FlowEventService.getEventHandler(FlowRequestActionType.preSaveNodeCheckEnd).handleEvent("");
					return;
				}
				// A changed or unvalidated condition goes through the conditionSave handler with
				// the raw event arguments, then the action is rebuilt from the model and the flow
				// is handed to ModelService.
				IEventHandler eventHandler = FlowEventService.getEventHandler(FlowRequestActionType.conditionSave);
				eventHandler.handleEvent(eventArgs);
				this.saveCondition(getFlow());
				// 保存后更新流程数据
				FlowEditingContext.get().getService(ModelService.class).updateFlow(this.getFlow());
				// Both branches end with preSaveNodeCheckEnd, so the pre-save check is closed
				// whether or not anything was saved.
				FlowEventService.getEventHandler(FlowRequestActionType.preSaveNodeCheckEnd).handleEvent("");
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		// Other callbacks and a selection closed without data are ignored; any return data is
		// taken to be a ParamDefinition.
		if (CALLBACK_SELECT_REF_PARAM.equals(actionId) && returnData != null) {
			// 引用参数选择回调
			sendRefParamSelectEvent((ParamDefinition) returnData);
		}
	}

	@Override
	public IEventHandler getPreCheckEventHandler() {
		// Supplies the conditionSaveNotice handler as this node's pre-check handler.
		return FlowEventService.getEventHandler(FlowRequestActionType.conditionSaveNotice);
	}

	private void initConditionFilter() {
		JSONObject initEvent = new JSONObject();
		initEvent.put("type", "init");
		JSONObject data = new JSONObject();
		data.put("component", "condition_builder");
		JSONObject params = new JSONObject();
		params.put("nodeId", getNodeId());
		// The control receives the latest (temp) condition JSON under the key spelled
		// conditonJson.
		params.put("conditonJson", getModel().getValue(KEY_TEMP_CONDITION_TAG));
		IFormView designerView = FlowEditingContext.get().getService(ViewService.class).getDesignerView();
		OperationStatus status = designerView.getFormShowParameter().getStatus();
		// The builder is disabled only when the designer form was opened in VIEW status.
		params.put("disabled", OperationStatus.VIEW.equals(status));
		data.put("params", params);
		initEvent.put("data", data);
		CustomControl conditionControl = this.getControl(KEY_CONDITION_CONTROL);
		conditionControl.setData(initEvent);
	}

	private void sendRefParamSelectEvent(ParamDefinition paramDefinition) {
		JSONObject eventJson = new JSONObject();
		eventJson.put("type", EVENT_CONDITION_PARAM_SELECT);
		JSONObject data = new JSONObject();
		data.put("component", "condition_builder");
		JSONObject params = new JSONObject();
		ParamType paramType = paramDefinition.getType();
		String paramTypeDesc;
		// Arrays are described through their item type via buildDisplayedArrayType; other types
		// use their own description.
		if (paramType.isArray()) {
			paramTypeDesc = GaiFieldTypeInitUtils.buildDisplayedArrayType(((ArrayParamDefinition)paramDefinition).getItemDefinition().getType());
		} else {
			paramTypeDesc = paramType.getDesc();
		}
		params.put("paramType", paramTypeDesc);
		// paramName carries the display text of the reference path and paramPath its full path.
		params.put("paramName", VarParamConverter.generateNodeParamDisplay(getFlow(), paramDefinition.getReferencePath()));
		params.put("paramPath", paramDefinition.getReferencePath().getFullPath());
		data.put("params", params);
		// The timestamp makes two selections of the same parameter produce different payloads.
		data.put("timestamp", String.valueOf(System.currentTimeMillis()));
		eventJson.put("data", data);
		CustomControl conditionControl = this.getControl(KEY_CONDITION_CONTROL);
		conditionControl.setData(eventJson);
	}

	private void showParamRefSelectForm(String eventArgs) {
		JSONObject eventJson = JSONObject.parseObject(eventArgs);
		RefrenceDataConfig refrenceDataConfig = new RefrenceDataConfig();
		// Without a paramType key no type filter is set, so any parameter can be picked.
		if (eventJson.containsKey("paramType")) {
			List<String> onlyParamTypeList = new ArrayList<>(2);
			String paramType = eventJson.getString("paramType");
			onlyParamTypeList.add(paramType);
			// 判断是否是数组类型 object特殊处理
			if (ParamType.convertStringToParamType(paramType).isArray()) {
				if (eventJson.containsKey("operator")) {
					Operator operator = Operator.valueOf(eventJson.getString("operator"));
					if (Operator.GT == operator || Operator.GTE == operator || Operator.LT == operator
							|| Operator.LTE == operator || Operator.EQ == operator || Operator.NEQ == operator) {
						onlyParamTypeList.addAll(ParamType.getArrayParamTypeDescList());
						onlyParamTypeList.add(ParamType.INTEGER.getDesc());
					} else {
						onlyParamTypeList.add(
								 Objects.requireNonNull(ParamType.getItemParmType(paramType)).getDesc());
					}
				}
			} else {
				// object 特殊处理
				if (ParamType.OBJECT.getDesc().equals(paramType)) {
					onlyParamTypeList.add(ParamType.STRING.getDesc());
				}
			}
			refrenceDataConfig.setOnlyParamTypeList(onlyParamTypeList);
		}
		// Nested nodes can be chosen, not only top-level ones; the pick comes back through
		// closedCallBack under CALLBACK_SELECT_REF_PARAM.
		refrenceDataConfig.setOnlySelectTopNode(false);
		ParamTreeRefSelector.create(PARAM_TREE_INPUT_CONFIG, getView(), getModel()).showReferenceTreeView(this, "", refrenceDataConfig, getNodeId(), CALLBACK_SELECT_REF_PARAM);
	}

	private void saveCondition(Flow flow) {
		ConditionAction action = getAction(flow);
		String conditionJson = (String) getModel().getValue(KEY_CONDITION_TAG);
		if (StringUtils.isBlank(conditionJson)){
			return;
		}

		action.setConditionRowJson(conditionJson);
		// The raw JSON is kept on the action alongside the parsed conditions.
		action.setConditions(ConditionParser.parseArray(conditionJson));
		
		// 根据条件组生成输入、输出参数
		JSONArray conditionArray = JSONArray.parseArray(conditionJson);
		List<ParamDefinition> inputParams = new ArrayList<>(conditionArray.size());
		List<ParamDefinition> outputParams = new ArrayList<>(conditionArray.size());
		// conditionArray.size() 是条件组的个数，最后多生成一个常量为空的参数
		for (int i = 0; i <= conditionArray.size(); i ++) {
			String paramName = ConditionUtils.getConditionGroupParamName(i);
			// 输入参数
			BasicParamDefinition inputParam = ParamDefinitionBuilder.string(paramName)
					.asInput()
					.makePrivate()
					.constant(i == conditionArray.size() ? "" : conditionArray.getString(i))
					.build();
			inputParams.add(inputParam);
			// 输出参数，默认值为 false
			BasicParamDefinition outputParam = ParamDefinitionBuilder.string(paramName)
					.makePrivate()
					.asOutput()
					.constant(Boolean.FALSE.toString())
					.build();
			outputParams.add(outputParam);
		}
		// 设置输入参数
		action.setParams(action.getInputParamGroup(), inputParams);
		// 设置输出参数
		action.setParams(action.getOutputParamGroup(), outputParams);
	}

}
