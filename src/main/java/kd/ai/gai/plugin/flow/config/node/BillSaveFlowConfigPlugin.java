/*
 * Runs the configuration form of a flow node that saves a bill. initData reads the stored
 * BillSaveAction into the form, and saveDataToFlow writes the chosen business object, its app
 * number and two metadata JSON strings back into it. Each load rebuilds the output parameter tree
 * from fixed definitions. Input rows come from a modal field picker: its returned metadata is
 * stored in filtermetadata_tag, then initEntityFieldData rebuilds the input tree from it and keeps
 * each earlier reference or constant binding by row name. Deleting input rows prunes that
 * metadata, changing the business object clears the rows, and structural changes are sent to the
 * canvas.
 */
package kd.ai.gai.plugin.flow.config.node;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.BillSaveAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.nl2api.model.DataSourceMetadata;
import kd.ai.gai.core.nl2api.model.FieldInfo;
import kd.ai.gai.core.nl2api.model.PlainField;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.config.param.ParamTreeLoader;
import kd.ai.gai.plugin.flow.config.utils.ParamDefinitionUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 保存单据节点配置
 */
public class BillSaveFlowConfigPlugin extends AbstractFlowConfigPlugin<BillSaveAction> {

	/**
	 * Column keys of the input entry rows; they are read when rows are copied into Field snapshots
	 * and when rebuilt rows are matched back by name.
	 */
	private String KEY_INPUT_NAME = "input_name";
	private String KEY_INPUT_TYPE = "input_type";
	private String KEY_INPUT_MUST = "must";
	private String KEY_INPUT_PARAMDESC = "input_desc";

	/**
	 * Columns holding the constant flag and the constant value; initEntityFieldData copies both
	 * back onto rebuilt rows.
	 */
	private static final String KEY_INPUT_ISINPUT = "input_isconstant";
	private static final String KEY_INPUT_VALUE = "input_constant_value";
	private String INPUT_ENTITYENTRY = "input";

	/**
	 * Form id of the modal field picker that input_newentry opens.
	 */
	private static final String QUERY_OBJ_FIELD_SEL = "query_obj_field_sel";
	public static final String ENTITY_NUMBER = "entityNumber";
	public static final String NUMBER = "number";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers the input toolbar so that itemClick receives the input_newentry click.
		this.addItemClickListeners("toolbar_input");
	}

	@Override
	public void initData() {
		super.initData();
		// 加载流程数据
		Flow flow = getFlow();
		// If getAction returns null, loadBillSaveAction returns at once and neither the form
		// fields nor the output tree are loaded.
		BillSaveAction action = getAction(flow);
		loadBillSaveAction(action, flow);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	@Override
	protected Map<String, List<String>> getNeedLockColumnMap() {
		// Lists, per entry entity, the columns the base class is to lock: name and type in both
		// trees, plus must in the input tree.
		Map<String, List<String>> map = new HashMap<String, List<String>>(2);
		map.put(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey(),
				Arrays.asList(PARAM_TREE_INPUT_CONFIG.getNameKey(), PARAM_TREE_INPUT_CONFIG.getTypeKey(), "must"));
		map.put(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey(),
				Arrays.asList(PARAM_TREE_OUTPUT_CONFIG.getNameKey(), PARAM_TREE_OUTPUT_CONFIG.getTypeKey()));
		return map;
	}

	@Override
	protected boolean needChangeParamTypeOnClosedCallBack(String entityKey) {
		// Returns false for every entity key; parameter types here come from the picked metadata
		// or the fixed output definitions.
		return false;
	}

	@Override
	public void saveDataToFlow(Flow flow) {
		super.saveDataToFlow(flow);
		BillSaveAction action = this.getAction(flow);

		// The id and bizappid.number are copied only when a business object is selected, so
		// clearing the selection leaves the action's earlier values in place.
		DynamicObject bizObject = (DynamicObject) this.getModel().getValue("entityNumber");
		if (bizObject != null) {
			action.setBizId(bizObject.getString("id"));
			String appId = (String) bizObject.get("bizappid.number");
			action.setAppId(appId);
		}

		// Both metadata JSON strings are stored unchanged; filtermetadata_tag is the one that the
		// picker and row deletion edit.
		action.setMetadada((String) getModel().getValue("metadata_tag"));
		action.setFilter((String) getModel().getValue("filtermetadata_tag"));
	}

	private void loadBillSaveAction(BillSaveAction action, Flow flow) {
		if (action == null) {
			return;
		}

		String bizId = action.getBizId();
		if (bizId != null) {
			// The stored id is written straight into the business-object field, and the view is
			// refreshed so the selection shows.
			getModel().setValue("entityNumber", bizId);
			getView().updateView("entityNumber");
		}

		DynamicObjectCollection inputDoc = getModel().getEntryEntity(INPUT_ENTITYENTRY);
		Map<String, DynamicObject> inputMap = new HashMap<>();
		inputDoc.stream().forEach(dynamicObject -> {
			inputMap.put(dynamicObject.getString(KEY_INPUT_NAME), dynamicObject);
		});

		// 加载数据元模型数据
		String metaData = action.getMetadada();
		// The metadata is restored before the tree load, so a later picker call or rebuild reads
		// the saved filter metadata.
		getModel().setValue("metadata_tag", metaData);
		getModel().setValue("filtermetadata_tag", action.getFilter());

		// 加载流程参数
		List<ParamDefinition> outputParams = new ArrayList<>(5);
		// The outputs do not depend on the chosen business object: a message string, a status
		// boolean, and a data object with an integer id and a string billNo.
		BasicParamDefinition messageParamDefinition = ParamDefinitionBuilder.string("message").asOutput().makePublic()
				.description(ResManager.loadKDString("错误信息", "BillSaveFlowConfigPlugin_0", "ai-gai-plugin", new Object[0])).build();
		outputParams.add(messageParamDefinition);

		BasicParamDefinition statusParamDefinition = ParamDefinitionBuilder.bool("status").asOutput().makePublic()
				.description(ResManager.loadKDString("成功/失败", "BillSaveFlowConfigPlugin_1", "ai-gai-plugin", new Object[0])).build();
		outputParams.add(statusParamDefinition);

		ObjectParamDefinition dataObjectParamDefinition = ParamDefinitionBuilder.object("data").asOutput().makePublic()
				.description(ResManager.loadKDString("返回数据", "BillSaveFlowConfigPlugin_2", "ai-gai-plugin", new Object[0])).build();
		BasicParamDefinition idParamDefinition = ParamDefinitionBuilder.integer("id").asOutput().makePublic().build();
		BasicParamDefinition billNoParamDefinition = ParamDefinitionBuilder.string("billNo").asOutput().makePublic()
				.build();
		dataObjectParamDefinition.addProperty(idParamDefinition);
		dataObjectParamDefinition.addProperty(billNoParamDefinition);

		outputParams.add(dataObjectParamDefinition);
		// ParamTreeLoader writes these definitions into the output entry entity for this flow.
		ParamTreeLoader.create(PARAM_TREE_OUTPUT_CONFIG, getView(), getModel()).loadTreeData(flow, outputParams);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		// An edited input name is checked by the base-class validator against the other rows of
		// the input entry.
		if (propertyName.equals(KEY_INPUT_NAME)) {
			ChangeData data = e.getChangeSet()[0]; // 数据更改集合
			validateNodeVarName(KEY_INPUT_NAME, INPUT_ENTITYENTRY, data);
		}
		// 监听业务对象的变更事件，如果有值的变更则发送流程的参数结构变化的事件，刷新流程图形界面
		if (propertyName.equals("entityNumber")) {
			// Cases: a cleared value returns; an unchanged number returns; a different number
			// deletes every input row, because those fields belong to the old object, and then
			// notifies the canvas; a first selection (old value null) only notifies the canvas.
			ChangeData data = e.getChangeSet()[0]; // 数据更改集合
			if (data.getNewValue() == null) {
				return;
			} else {
				DynamicObject newEntityNumber = (DynamicObject) data.getNewValue();
				DynamicObject oldEntityNumber = (DynamicObject) data.getOldValue();
				if (newEntityNumber != null && oldEntityNumber != null) {
					if (newEntityNumber.getString(NUMBER).equals(oldEntityNumber.getString(NUMBER))) {
						return;
					} else {
						getModel().deleteEntryData(INPUT_ENTITYENTRY);
                        sendParamStructureChangedToCanvas();
						return;
					}
				} else if (newEntityNumber != null && oldEntityNumber == null) {
					sendParamStructureChangedToCanvas();
				}
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent event) {
		super.itemClick(event);
		String key = event.getItemKey();
		if ("input_newentry".equals(key)) {
			// An empty number means no business object is chosen, and the picker needs one to list
			// fields.
			if (getEntityNumber().isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择业务对象。", "BillSaveFlowConfigPlugin_15173711", "ai-gai-plugin", new Object[0]));
				return;
			}
			this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "Common_Loading", "ai-gai-plugin", new Object[0])));
			// 弹出字段选择界面
			FormShowParameter fsp = new FormShowParameter();
			fsp.setFormId(QUERY_OBJ_FIELD_SEL);
			// The picker gets the entity number and the current filter metadata; its result comes
			// back through closedCallBack under the action id savequeryparam.
			fsp.setCustomParam("entityNumber", getEntityNumber());
			fsp.setCustomParam("metadata_tag", getModel().getValue("filtermetadata_tag"));
			fsp.setCloseCallBack(new CloseCallBack(this, "savequeryparam"));
			// 设置弹框大小
			StyleCss css = new StyleCss();
			css.setWidth("70%");
			css.setHeight("80%");
			fsp.getOpenStyle().setInlineStyleCss(css);
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(fsp);
			this.getView().hideLoading();
		}
	}

	/**
	 * Returns the selected business object's number, or an empty string when none is selected, so
	 * callers test selection with isEmpty.
	 */
	private String getEntityNumber() {
		DynamicObject entityNumberDo = (DynamicObject) getModel().getValue("entityNumber");
		String entityNumber = "";
		if (entityNumberDo != null) {
			entityNumber = entityNumberDo.getString("number");
		}
		return entityNumber;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		// The action id is matched case-insensitively against the id set in itemClick.
		if (StringUtils.equalsIgnoreCase(actionId, "savequeryparam")) {
			if (returnData == null) {
				return;
			}
			// parseObj accepts the returned JSONObject, a JSON string, or any other object.
			JSONObject dataJo = parseObj(returnData);

			if (dataJo != null) {
				String entityNumber = dataJo.getString("entityNumber");
				String metadataTag = dataJo.getString("metadata_tag");
				// The picker's metadata replaces filtermetadata_tag before the rebuild, because
				// initEntityFieldData reads the field list from that field.
				getModel().setValue("filtermetadata_tag", metadataTag);

				initEntityFieldData("entryentity");
				// The canvas is told that the parameter structure changed so the flow graph
				// refreshes.
				sendParamStructureChangedToCanvas();
			}
		}
	}
	
    /**
     *  设置业务对象的值
     * @param entityNumber 业务对象number
     */
    private void updateBizObjValue(String entityNumber) {
        // Empty numbers are ignored; otherwise the bos_entityobject record is loaded by number,
        // set on the field, and the view is refreshed.
        if (StringUtils.isNotEmpty(entityNumber)) {
            //根据number 查询业务对象
            QFilter qFilter = new QFilter("number", "=", entityNumber);
            DynamicObject bosEntityobject = BusinessDataServiceHelper.loadSingle("bos_entityobject", qFilter.toArray());
            getModel().setValue("entityNumber", bosEntityobject);
            getView().updateView("entityNumber");
        }
    }

	/**
	 * Conversion order: null stays null, a JSONObject is returned as is, a String is parsed, and
	 * anything else is serialized to JSON and parsed back, so a Map or bean becomes a JSONObject.
	 */
	public static JSONObject parseObj(Object obj) {
		if (obj == null) {
			return null;
		}

		if (obj instanceof JSONObject) {
			return (JSONObject) obj;
		}
		if (obj instanceof String) {
			return JSONObject.parseObject(obj.toString());
		}
		return JSONObject.parseObject(JSON.toJSONString(obj));
	}

	/**
	 * Input rows are first copied into Field snapshots, the tree is then reloaded from metadata,
	 * and finally the snapshots are matched by name onto the new top-level rows to restore their
	 * bindings.
	 */
	private void initEntityFieldData(String type) {
		String entityNumber = this.getEntityNumber();
		if (StringUtils.isEmpty(entityNumber)) {
			return;
		}
		// This list is empty when there is no filter metadata or it has no entry for this entity.
		List<PlainField> allFilterPlainFieldList = getFilterPlainFieldListFromMetadata(entityNumber);

		// Only the entryentity type does anything; any other value returns after the metadata
		// read.
		if (type.equals("entryentity")) {
			int size = allFilterPlainFieldList.size();
			if (size > 0) {
				IDataModel dataModel = getModel();

				DynamicObjectCollection dynamicObjectCollection = dataModel.getEntryEntity(INPUT_ENTITYENTRY);
				List<Field> inputList = new ArrayList<Field>();
				for (DynamicObject dyn : dynamicObjectCollection) {
					Field plainField = new Field();
					long pid = dyn.getLong("pid");
					// Child rows get their parent id appended, for example amount with pid 12
					// becomes amount_12, which keeps child snapshots apart from a top-level row
					// named amount.
					if (pid == 0) {
						plainField.setFieldId(dyn.getString(KEY_INPUT_NAME));
					} else {
						plainField.setFieldId(dyn.getString(KEY_INPUT_NAME) + "_" + pid);
					}
					plainField.setFieldName(dyn.getString(KEY_INPUT_PARAMDESC));
					plainField.setFieldType(dyn.getString(KEY_INPUT_TYPE));
					// must is stored as the text true or false; only the constant flag, the
					// constant value and the reference columns are restored later.
					plainField.setMust(String.valueOf(dyn.getBoolean(KEY_INPUT_MUST)));
					plainField.setIsInput(dyn.getString(KEY_INPUT_ISINPUT));
					plainField.setIntputValue(dyn.getString(KEY_INPUT_VALUE));
					plainField.setReferenceParam(dyn.getString("input_reference"));
					plainField.setReferenceParamFullPath(dyn.getString("input_reference_path"));
					inputList.add(plainField);
				}
				List<ParamDefinition> paramDefinitionList = ParamDefinitionUtils
						.convertPlainFieldToParamDefinition(allFilterPlainFieldList);
				ParamTreeLoader paramTreeLoader = ParamTreeLoader.create(PARAM_TREE_INPUT_CONFIG, getView(), getModel());
				paramTreeLoader.loadTreeData(getFlow(), paramDefinitionList);

				// The entry is read again after loadTreeData so that the restore works on the rows
				// the tree load wrote.
				DynamicObjectCollection newInputCollection = dataModel.getEntryEntity(INPUT_ENTITYENTRY);
				// beginInit and endInit wrap the restore, so these setValue calls run as
				// initialization rather than as user edits.
				dataModel.beginInit();

				for (int i = 0; i < newInputCollection.size(); i++) {
					String fieldName = newInputCollection.get(i).getString(KEY_INPUT_NAME);
					long pid = newInputCollection.get(i).getLong("pid");

					for (Field field : inputList) {
						// Only top-level rows are restored; if two snapshots share a name, the
						// later one's values win.
						if (field.getFieldId().equals(fieldName) && pid==0) {
							String isInput = field.getIsInput();
							// A reference binding restores the reference and its path. A constant
							// restores its value into both input_constant_value and
							// input_reference. A null flag restores nothing.
							if (isInput != null && !paramTreeLoader.isConstant(isInput)) {
								dataModel.setValue("input_reference", field.getReferenceParam(), i);
								dataModel.setValue("input_reference_path", field.getReferenceParamFullPath(), i);
								dataModel.setValue("input_isconstant", field.getIsInput(), i);
							}
							if (isInput != null && paramTreeLoader.isConstant(isInput)) {
								dataModel.setValue("input_isconstant", field.getIsInput(), i);
								dataModel.setValue("input_constant_value", field.getIntputValue(), i);
								dataModel.setValue("input_reference", field.getIntputValue(), i);
							}
						}
					}
				}
				dataModel.endInit();
			} else if (size == 0) {
				// When no fields are selected, every input row is cleared.
				getModel().deleteEntryData(INPUT_ENTITYENTRY);
			}

			this.getView().updateView(INPUT_ENTITYENTRY);
		}
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		// Each deleted input row's field is removed from the filter metadata, so a later
		// initEntityFieldData rebuild does not recreate it.
		if (e.getEntryProp().getName().equals("input")) {

			for(int i=0;i<e.getRowIndexs().length;i++) {
				// The metadata is read again on each pass, so each removal builds on the previous
				// one.
				String metaData = (String) getModel().getValue("filtermetadata_tag");
				
				//获取当前行参数的全名
				DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity(e.getEntryProp().getName());
				// The row's full parameter name, built by ParamDefinitionUtils from the name
				// column, is what gets matched against fieldId.
				String fullName = ParamDefinitionUtils.getParamFullName(dynamicObjectCollection,
						PARAM_TREE_INPUT_CONFIG.getNameKey(), e.getRowIndexs()[i]);
				metaData = reomveFieldId(metaData, fullName);
				getModel().setValue("filtermetadata_tag", metaData);
			}

		}
	}

	/**
	 * Removes each plainField whose fieldId equals fieldName from every fieldInfoList entry and
	 * reserializes the result; when parsing yields null, an empty string is returned.
	 */
	public static String reomveFieldId(String jsonString, String fieldName) {
		JSONObject root = JSONObject.parseObject(jsonString);
		if (root != null) {
			JSONArray fieldInfoList = root.getJSONArray("fieldInfoList");
			for (int i = 0; i < fieldInfoList.size(); i++) {
				JSONObject fieldInfo = fieldInfoList.getJSONObject(i);
				JSONArray plainFieldList = fieldInfo.getJSONArray("plainFieldList");
				// Iterator.remove deletes entries during the walk without a
				// ConcurrentModificationException.
				Iterator<Object> iterator = plainFieldList.iterator();
				while (iterator.hasNext()) {
					JSONObject plainField = (JSONObject) iterator.next();
					String fieldId = plainField.getString("fieldId");
					if (fieldId.equals(fieldName)) {
						iterator.remove();
					}
				}
			}
		}

		return root == null ? "" : root.toJSONString();
	}

	/**
	 * Snapshot of one input row, taken before the tree reload; fieldId is the key used to restore
	 * bindings onto the rebuilt rows.
	 */
	private static class Field {

		private static final long serialVersionUID = 1L;
		private String fieldId;
		private String fieldName;
		private String fieldType;
		private String isInput; // 是否常量
		private String intputValue; // 若input的值为常量，则获取input的值
		private String referenceParam;
		private String referenceParamFullPath;

		private String must;

		private String fullName;
		

		public String getFullName() {
			return fullName;
		}

		public void setFullName(String fullName) {
			this.fullName = fullName;
		}

		public String getReferenceParam() {
			return referenceParam;
		}

		public void setReferenceParam(String referenceParam) {
			this.referenceParam = referenceParam;
		}

		public String getReferenceParamFullPath() {
			return referenceParamFullPath;
		}

		public void setReferenceParamFullPath(String referenceParamFullPath) {
			this.referenceParamFullPath = referenceParamFullPath;
		}

		public String getIsInput() {
			return isInput;
		}

		public void setIsInput(String isInput) {
			this.isInput = isInput;
		}

		public String getMust() {
			return must;
		}

		public void setMust(String must) {
			this.must = must;
		}

		public String getFieldId() {
			return fieldId;
		}

		public void setFieldId(String fieldId) {
			this.fieldId = fieldId;
		}

		public String getFieldName() {
			return fieldName;
		}

		public void setFieldName(String fieldName) {
			this.fieldName = fieldName;
		}

		public String getFieldType() {
			return fieldType;
		}

		public void setFieldType(String fieldType) {
			this.fieldType = fieldType;
		}

		public String getIntputValue() {
			return intputValue;
		}

		public void setIntputValue(String intputValue) {
			this.intputValue = intputValue;
		}
	}

	/**
	 * 从模型的filterMetadata中获取数据实体的字段map数据，包含可筛选字段列表
	 * 
	 * @param entityNumber
	 * @return
	 */
	private List<PlainField> getFilterPlainFieldListFromMetadata(String entityNumber) {
		// Reads filtermetadata_tag, the picker's selection; the first fieldInfo whose entity
		// number matches case-insensitively supplies the fields, otherwise the list is empty.
		List<PlainField> plainFieldList = new ArrayList<>();
		String modelStr = (String) this.getModel().getValue("filtermetadata_tag");
		DataSourceMetadata model = null;
		if (StringUtils.isNotEmpty(modelStr)) {
			// The stored JSON is bound to DataSourceMetadata, and only its fieldInfoList is used.
			model = JSONObject.parseObject(modelStr, DataSourceMetadata.class);
			List<FieldInfo> fieldInfoList = model.getFieldInfoList();
			Optional<FieldInfo> first = fieldInfoList.stream()
					.filter(e -> e.getEntityNumber().equalsIgnoreCase(entityNumber)).findFirst();
			if (first.isPresent()) {
				FieldInfo fieldInfo = first.get();
				plainFieldList = fieldInfo.getPlainFieldList();
			}
		}
		return plainFieldList;
	}

	private List<PlainField> getPlainFieldListFromMetadata(String entityNumber) {
		List<PlainField> plainFieldList = new ArrayList<>();
		// Same lookup as the filter variant, but it reads metadata_tag, the metadata saved with
		// the action.
		String modelStr = (String) this.getModel().getValue("metadata_tag");
		DataSourceMetadata model = null;
		if (StringUtils.isNotEmpty(modelStr)) {
			model = JSONObject.parseObject(modelStr, DataSourceMetadata.class);
			List<FieldInfo> fieldInfoList = model.getFieldInfoList();
			Optional<FieldInfo> first = fieldInfoList.stream()
					.filter(e -> e.getEntityNumber().equalsIgnoreCase(entityNumber)).findFirst();
			if (first.isPresent()) {
				FieldInfo fieldInfo = first.get();
				plainFieldList = fieldInfo.getPlainFieldList();
			}
		}
		return plainFieldList;
	}

}
