/*
 * Configures a bill-query node of a flow in a form. The user picks a business object under
 * "entitynumber", then opens a field-selection dialog for query fields or filter fields, and the
 * metadata JSON it returns is stored in "metadata_tag" or "filtermetadata_tag". From those JSON
 * strings, initEntityFieldData rebuilds the output entry (the query fields plus six fixed result
 * fields) and the input entry (one row per filter field with its operator and value source).
 * initData reads the stored BillQueryAction back into the form through loadMessage, and
 * saveDataToFlow writes the operators, both metadata strings, the permission flag and the object's
 * primary key back to it. Deleting rows strips the matching fields out of the metadata JSON, and
 * nodeValidate and check report a missing object, operator, name, type or value.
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

import kd.ai.gai.core.engine.flow.BillQueryAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.nl2api.model.DataSourceMetadata;
import kd.ai.gai.core.nl2api.model.FieldInfo;
import kd.ai.gai.core.nl2api.model.PlainField;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.config.ParamTreeConfig;
import kd.ai.gai.plugin.flow.config.param.ParamTreeLoader;
import kd.ai.gai.plugin.flow.config.utils.ParamDefinitionUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterMetadata;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Typed on BillQueryAction so that getAction returns the node's bill-query action, and registered
 * in registerListener as the F7 listener of the object lookup.
 */
public class BillQueryFlowConfigPlugin extends AbstractFlowConfigPlugin<BillQueryAction> implements BeforeF7SelectListener {

    /**
     * Custom-parameter key used both when sending the entity number to the selection dialog and
     * when reading it back from the dialog's return data.
     */
    public static final String ENTITY_NUMBER = "entityNumber";
    /**
     * Property of the selected entity object that holds its number; it is compared on object
     * change and used as the lookup filter in updateBizObjValue.
     */
    public static final String NUMBER = "number";
    private static final String KEY_ENTRYENTITY_INPUT = "input";
    /**
     * Also used as the type argument of initEntityFieldData, where any other value, such as
     * "filter", takes the input-rebuild branch.
     */
    private static final String KEY_ENTRYENTITY_OUTPUT = "output";
    private static final String KEY_INPUT_TYPE = "input_type";
    private static final String KEY_INPUT_NAME = "input_name";
    private static final String KEY_INPUT_DESC = "input_desc";
    private static final String KEY_INPUT_OPERATOR = "input_operator";
    /**
     * Holds the column "input_isconstant", which is the flag that paramTreeLoader.isConstant tests
     * when rows are rebuilt.
     */
    private static final String KEY_INPUT_ISINPUT = "input_isconstant";
    private static final String KEY_INPUT_VALUE = "input_constant_value";
    private static final String KEY_INPUT_SOURCEPARAM = "input_sourceparam";
    private static final String KEY_OUTPUT_TYPE = "output_type";
    private static final String KEY_OUTPUT_NAME = "output_name";
    private static final String KEY_OUTPUT_DESC = "output_desc";

    /**
     * Sent to the selection dialog with the value "query" by both toolbar items.
     */
    private static final String KEY_QUERY = "query";
    /**
     * Form id of the field-selection dialog opened by both the query and the filter toolbar items.
     */
    private static final String QUERY_OBJ_FIELD_SEL = "query_obj_field_sel";
    private static final String IS_PERMISSION = "is_permission";

    @Override
    protected boolean needChangeParamTypeOnClosedCallBack(String entityKey) {
        // Returning false for every entity key keeps the base class from changing parameter types
        // on a dialog close; here closedCallBack rebuilds the rows through initEntityFieldData
        // instead.
        return false;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册单据类型的工具栏事件
        addItemClickListeners( "toolbar_input", "toolbar_output");
        //单据类型添加F7选择监听
        BasedataEdit filedEdit = (BasedataEdit) this.getView().getControl("entitynumber");
        // beforeF7Select does nothing, so the lookup opens unfiltered.
        filedEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Builds a combo item whose caption is the compare type's name and whose value is its operator
     * text, except for ids "37" and "9", which get the literal values "is null" and "is not null";
     * checkOperation and check look for exactly those strings to skip the value check.
     */
    private ComboItem getCompareTypeItem(CompareTypeEnum compareTypeEnum) {
        CompareType compareType = FilterMetadata.get().getCompareTypeByCompareTypeId(compareTypeEnum.getId());
        ComboItem item = null;
        if (compareType.getId().equals("37")) {
            item = new ComboItem(compareType.getName(), "is null");
        } else if (compareType.getId().equals("9")) {
            item = new ComboItem(compareType.getName(), "is not null");
        }else {
            item = new ComboItem(compareType.getName(), compareType.getOperate());
        }
        return item;
    }

    @Override
    protected void setComboItem() {
        //输入参数
        List<ComboItem> paramItems = getComboItem();
        // The source-parameter choices come from the base class's getComboItem.
        ComboEdit inputSourceParam = (ComboEdit) this.getControl("input_sourceparam");
        inputSourceParam.setComboItems(paramItems);

        //操作符
        List<ComboItem> compareTypeItems = new ArrayList<>(16);
        // The order of these adds fixes the order of the operator dropdown, and the value stored
        // in each row's input_operator is the item value built by getCompareTypeItem.
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.EQUAL));//等于
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.NOTEQUAL));//不等于
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.IN));//包含
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.NOTIN));//不包含
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.ISNULL));//为空
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.ISNOTNULL));//不为空
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.GREATER));//大于
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.LESS));//小于
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.GREATEROREQUAL));//大于等于
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.LESSOREQUAL));//小于等于
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.NOTLIKE));//不包含
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.LIKE));//包含

        ComboEdit comboEditValueType = (ComboEdit) this.getControl("input_operator");
        comboEditValueType.setComboItems(compareTypeItems);

        //输出参数-输入类型和输出参数-返回值的类型
        List<ComboItem> outPutitemList = GaiFieldTypeInitUtils.createVarTypeComboItem();
        ComboEdit outPutEdit = (ComboEdit) this.getControl("output_type");
        outPutEdit.setComboItems(outPutitemList);

    }

    @Override
    public NodeValidateInfo nodeValidate(ProcessNodeType noteType, int nodeId) {
        // The checks run in a fixed order: a missing object is reported first, then the first bad
        // operator row, and only when both pass does the base class validate.
        String validMessage = checkBill();
        NodeValidateInfo validateInfo = new NodeValidateInfo();
        validateInfo.setNodeId(nodeId);
        validateInfo.setValidMessage(validMessage);
        if (StringUtils.isNotBlank(validMessage)) {
            validateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
        } else {
            validateInfo.setStatus(NodeValidateInfo.ValidateStatus.PASS.getValue());
        }
        // checkOperation is evaluated here even when checkBill has failed, but its message is only
        // used when checkBill returned an empty string.
        String operationValid=checkOperation();
        if (validMessage != null && validMessage.length() > 0) {
            return validateInfo;
        }
        else if(!operationValid.isEmpty())
        {
            // Example: an object is chosen, but one input row has no operator, so the status
            // becomes ERROR with the choose-operator message, and the base validation is not
            // reached.
            validateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
            validateInfo.setValidMessage(operationValid);
            return validateInfo;
        }
        return super.nodeValidate(noteType, nodeId);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        // For the output entry, any selected row that is one of the fixed result fields cancels
        // the whole deletion; every other row has its field removed from metadata_tag so a later
        // rebuild does not bring it back.
        if (e.getEntryProp().getName().equals(KEY_ENTRYENTITY_OUTPUT)) {
            for (int i = 0; i < e.getRowIndexs().length; i++) {
                // The metadata is re-read on each pass, so each removal builds on the string
                // written by the previous one.
                String metaData = (String) this.getModel().getValue("metadata_tag");
                String fullName = ParamDefinitionUtils.getParamFullName(this.getModel().getEntryEntity(e.getEntryProp().getName()),
                        PARAM_TREE_OUTPUT_CONFIG.getNameKey(), e.getRowIndexs()[i]);
                // The first seven characters are dropped, e.g. "result.billno" becomes "billno",
                // so the name matches the fieldId stored in the metadata.
                if (fullName.contains("result.")) {
                    fullName = fullName.substring(7);
                }
                // These six names are the ones insertOutputVar always appends, so they cannot be
                // deleted by the user.
                if (fullName.equals("filter") || fullName.equals("message") || fullName.equals("count") || fullName.equals("status") || fullName.equals("result") || fullName.equals("metaData")) {
                    e.setCancel(true);
                    return;
                }
                metaData = reomveFieldId(metaData, fullName);
                this.getModel().setValue("metadata_tag", metaData);
            }
        } else if (e.getEntryProp().getName().equals(KEY_ENTRYENTITY_INPUT)) {
            // For the input entry, the row's input_name is removed from filtermetadata_tag,
            // keeping the filter metadata in step with the rows that remain.
            for (int i = 0; i < e.getRowIndexs().length; i++) {
                String filterMetaData = (String) this.getModel().getValue("filtermetadata_tag");
                String fieldName = (String) this.getModel().getEntryRowEntity(e.getEntryProp().getName(), e.getRowIndexs()[i]).get(KEY_INPUT_NAME);
                String newFilterMetaData = reomveFieldId(filterMetaData, fieldName);
                this.getModel().setValue("filtermetadata_tag", newFilterMetaData);
            }
        }
    }

    /**
     * Parses the JSON, and in every entry of fieldInfoList removes each plainField whose fieldId
     * equals fieldName exactly (case-sensitive), then serializes the result. It expects each entry
     * to carry a plainFieldList and each field a fieldId. Example: two lists holding fields
     * "a","b" and "a","c", with fieldName "a", become "b" and "c". If the input parses to null, an
     * empty string is returned.
     */
    public static String reomveFieldId(String jsonString, String fieldName) {
        JSONObject root = JSONObject.parseObject(jsonString);
        if (root != null) {
            JSONArray fieldInfoList = root.getJSONArray("fieldInfoList");
            for (int i = 0; i < fieldInfoList.size(); i++) {
                JSONObject fieldInfo = fieldInfoList.getJSONObject(i);
                JSONArray plainFieldList = fieldInfo.getJSONArray("plainFieldList");
                Iterator<Object> iterator = plainFieldList.iterator();
                while (iterator.hasNext()) {
                    JSONObject plainField = (JSONObject) iterator.next();
                    String fieldId = plainField.getString("fieldId");

                    if (fieldId.equals(fieldName)) {
                        iterator.remove(); // 使用迭代器的remove方法，避免ConcurrentModificationException
                    }
                }
            }
        }
        return root == null ? "" : root.toJSONString();
    }

    /**
     * Returns the localized choose-object message when no object is selected, and an empty string
     * otherwise; nodeValidate treats any non-blank result as an error.
     */
    public String checkBill(){
        DynamicObject entityNumber=(DynamicObject) this.getModel().getValue("entitynumber");
        if(entityNumber==null){
            return ResManager.loadKDString("请选择业务对象。", "GaiProcessRepoReplySetPlugin_0", "ai-gai-plugin");
        }
        return "";
    }

    /**
     * Returns the message for the first failing input row, or an empty string when the entry is
     * null or every row passes. A row fails if it has no operator, or if its operator is neither
     * "is null" nor "is not null" (case-insensitive) and both input_reference and
     * input_constant_value are empty.
     */
    public String checkOperation() {
        DynamicObjectCollection inputDoc = getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
        if (inputDoc != null) {
            for (DynamicObject row : inputDoc) {
                String operator = row.getString("input_operator");
                if (operator == null || operator.isEmpty())
                    return ResManager.loadKDString("请选择比较符", "BillQueryFlowConfigPlugin_0", "ai-gai-plugin");
                String referenceValue = row.getString("input_reference");
                String inputConstantValue = row.getString("input_constant_value");
                if (!operator.equalsIgnoreCase("is not null") && !operator.equalsIgnoreCase("is null")) {
                if(org.apache.commons.lang3.StringUtils.isEmpty(referenceValue) && org.apache.commons.lang3.StringUtils.isEmpty(inputConstantValue)) {
                    return ResManager.loadKDString("请填取参数值", "GaiBillQuery_0", "ai-gai-plugin");
                }}


            }
        }
        return "";
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The flag is read from the parent process view's model, not from this node form.
        Boolean ispreset = (Boolean) this.getGaiProcessView().getModel().getValue("ispreset");
        if(ispreset){
            // On a preset process the three advanced panels are disabled so the node's settings
            // are not edited in this form.
            getView().setEnable(Boolean.FALSE,new String[]{"baseinfoadv","inputadv","outputadv"});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    /**
     * 保存到节点
     *
     * @param flow 工作流
     */
    private void clickQueryEntity(Flow flow) {
        // Copies the form into the node's action: each input row's operator goes into the custom
        // properties of the input parameter of the same name, and loadMessage reads it back by
        // that name. Rows with no matching parameter are skipped.
        BillQueryAction billQueryAction = getAction(flow);
        DynamicObjectCollection inputDoc = getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
        if (inputDoc != null) {
            for (DynamicObject row : inputDoc) {
                String name =row.getString("input_name");
                String operator =row.getString("input_operator");
                Optional<ParamDefinition> param = billQueryAction.getParamByName(billQueryAction.getInputParamGroup(), name);
                param.ifPresent(oper -> {
                    // A new one-entry map replaces the parameter's custom properties, e.g. a row
                    // "billno" with "=" stores {billno: "="}.
                    Map<String, String> customProperties = new HashMap<>();
                    customProperties.put(name,operator);
                    oper.setCustomProperties(customProperties);
                });
                }
            }
        billQueryAction.setMetaData((String) getModel().getValue("metadata_tag"));
        billQueryAction.setFilter((String) getModel().getValue("filtermetadata_tag"));
        // An unset permission value is saved as "true", which matches the default applied by
        // loadMessage.
        billQueryAction.setPermission(getModel().getValue("ispermission") == null ? "true" : String.valueOf(getModel().getValue("ispermission")));
        // Stores the selected object's primary key through String.valueOf, so with no object
        // selected the stored text is "null".
        billQueryAction.setBillId(String.valueOf(getEntityPkValue()));
    }

    /**
     * Returns the primary key of the selected entity object, or null when none is selected.
     */
    private Object getEntityPkValue() {
        DynamicObject entityNumberDo = (DynamicObject) getModel().getValue("entitynumber");
        Object entityNumber = null;
        if (entityNumberDo != null) {
            entityNumber = entityNumberDo.getPkValue();
        }
        return entityNumber;
    }

    /**
     * Reverses clickQueryEntity: it restores each input row's operator from its parameter's custom
     * properties, then the metadata strings, the permission flag and the object chosen by its
     * stored key.
     */
    private void loadMessage(BillQueryAction billQueryAction) {
        List<ParamDefinition> varList = billQueryAction.getParamByGroup(billQueryAction.getInputParamGroup());
        String entityNumber = billQueryAction.getBillId();
        this.getModel().getDataEntity(true);
        DynamicObjectCollection inputDoc = getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
        // Rows are keyed by input_name, so if two rows share a name, only the last one gets the
        // operator restored.
        Map<String, DynamicObject> inputMap = new HashMap<>();
        inputDoc.stream().forEach(dynamicObject -> {
            inputMap.put(dynamicObject.getString("input_name"), dynamicObject);
        });
        if (varList != null) {
            for (ParamDefinition var : varList) {
                String name = var.getName();
                Map<String, String> customProperties = var.getCustomProperties();
                // Expects an input row for every input parameter name, because the map lookup
                // result is used without a check.
                inputMap.get(name).set("input_operator", customProperties.get(name));
                this.getView().updateView(KEY_ENTRYENTITY_INPUT);
            }
        }
        String metaData = billQueryAction.getMetaData();
        String isPermission = billQueryAction.isPermission();
        this.getModel().setValue("metadata_tag", metaData);
        // A missing permission value becomes true, and any other value becomes true only for
        // "true" in any case.
        this.getModel().setValue("ispermission", (isPermission == null) ? true : "true".equalsIgnoreCase(isPermission));
        this.getModel().setValue("filtermetadata_tag", billQueryAction.getFilter());
        // The bill id saved by clickQueryEntity is the object's primary key, so it is set back as
        // the value of the object field.
        this.getModel().setValue("entitynumber", entityNumber);
    }

    /**
     * 数据初始化
     */
    @Override
    public void initData() {
        super.initData();
        Flow flow = getFlow();
        BillQueryAction billQueryAction = getAction(flow);
        // 初始化输入、输出参数
        loadMessage(billQueryAction);

    }

    /**
     * 属性改变事件
     *
     * @param e 事件对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (propertyName.equals(KEY_INPUT_NAME)) {
            ChangeData data = e.getChangeSet()[0];
            validateNodeVarName(KEY_INPUT_NAME, KEY_ENTRYENTITY_INPUT, data);
        }
        if (propertyName.equals(KEY_OUTPUT_NAME)) {
            ChangeData data = e.getChangeSet()[0];
            validateNodeVarName(KEY_OUTPUT_NAME, KEY_ENTRYENTITY_OUTPUT, data);
        }
        if (propertyName.equals("entitynumber")) {
            ChangeData data = e.getChangeSet()[0];
            // Clearing the object (new value null) leaves the entries as they are.
            if (data.getNewValue() != null) {
                DynamicObject newEntityNumber = (DynamicObject) data.getNewValue();
                DynamicObject oldEntityNumber = (DynamicObject) data.getOldValue();

                if (newEntityNumber != null && oldEntityNumber != null) {
                    // Picking an object with the same number as before changes nothing.
                    if (newEntityNumber.getString(NUMBER).equals(oldEntityNumber.getString(NUMBER))) {
                        return;
                    }
                    // A different object clears both entries and then rebuilds the output; unless
                    // metadata_tag already holds a FieldInfo for the new number, the rebuilt
                    // output holds only the six fixed fields.
                    this.getModel().deleteEntryData(KEY_ENTRYENTITY_OUTPUT);
                    this.getModel().deleteEntryData(KEY_ENTRYENTITY_INPUT);
                    initEntityFieldData(KEY_ENTRYENTITY_OUTPUT);
                    sendParamStructureChangedToCanvas();
                    }else{
                    // On the first selection nothing is cleared; only the output is rebuilt and
                    // the structure change is signalled.
                    if (newEntityNumber != null && oldEntityNumber == null) {
                        initEntityFieldData(KEY_ENTRYENTITY_OUTPUT);
                        sendParamStructureChangedToCanvas();

                    }
                }
            }
        }
    }

    /**
     * Snapshot of one input row, used by initEntityFieldData to carry a row's settings across
     * deleteEntryData and recreation of the input entry.
     */
    private static class Field {
        private static final long serialVersionUID = 1L;
        private String fieldId;
        private String fieldName;
        private String fieldType;
        private String operator;
        /**
         * Holds the row's input_isconstant flag.
         */
        private String isInput;
        /**
         * Holds the row's input_sourceparam value.
         */
        private String refrese;
        /**
         * Holds the row's input_constant_value, which is also written to input_reference on
         * rebuild.
         */
        private String intputValue;

        /**
         * Holds the reference parameter column named by PARAM_TREE_INPUT_CONFIG, and the next
         * field holds its full path.
         */
        private String referenceParam;
        private String referenceParamFullPath;

        public String getIsInput() {
            return isInput;
        }

        public void setIsInput(String isInput) {
            this.isInput = isInput;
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

        public String getOperator() {
            return operator;
        }

        public void setOperator(String operator) {
            this.operator = operator;
        }

        public String getRefrese() {
            return refrese;
        }

        public void setRefrese(String refrese) {
            this.refrese = refrese;

        }

        public String getIntputValue() {
            return intputValue;
        }

        public void setIntputValue(String intputValue) {
            this.intputValue = intputValue;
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
    }

    /**
     * 点击事件
     *
     * @param evt 事件对象
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * 点击按钮前事件
     *
     * @param evt 事件对象
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    /**
     * Item点击事件
     *
     * @param event 事件对象
     */
    @Override
    public void itemClick(ItemClickEvent event) {
        // Both items open the same field-selection dialog as a centered modal at 80% width and
        // height, passing the current object number and one of the two metadata strings; the
        // callback id tells closedCallBack which one came back.
        super.itemClick(event);
        String key = event.getItemKey();
        if ("addqueryparam".equals(key)) {
            // With no object chosen, getEntityNumber yields an empty string and the click does
            // nothing.
            if (this.getEntityNumber().isEmpty()) {
                return;
            }
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "Common_Loading", "ai-gai-plugin")));
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(QUERY_OBJ_FIELD_SEL);
            fsp.setCustomParam(KEY_QUERY, "query");
            fsp.setCustomParam(ENTITY_NUMBER, this.getEntityNumber());
            // Sends the current query metadata JSON along with the object number.
            fsp.setCustomParam("metadata_tag", this.getModel().getValue("metadata_tag"));
            // The result arrives in closedCallBack under "selectqueryparam", which stores it in
            // metadata_tag and rebuilds the output entry.
            fsp.setCloseCallBack(new CloseCallBack(this, "selectqueryparam"));
            StyleCss css = new StyleCss();
            css.setWidth("80%");
            css.setHeight("80%");
            fsp.getOpenStyle().setInlineStyleCss(css);//这里设置弹框宽度
            fsp.getOpenStyle().setShowType(ShowType.Modal);//屏幕中间显示
            this.getView().showForm(fsp);
            // The loading mask is hidden as soon as showForm returns.
            this.getView().hideLoading();

        } else if ("addfilterparam".equals(key)) {
            if (this.getEntityNumber().isEmpty()) {
                return;
            }
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "Common_Loading", "ai-gai-plugin")));
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(QUERY_OBJ_FIELD_SEL);
            fsp.setCustomParam(ENTITY_NUMBER, this.getEntityNumber());
            // The filter metadata is sent under the same "metadata_tag" key used for query
            // metadata, so the dialog gets one key in both cases.
            fsp.setCustomParam("metadata_tag", this.getModel().getValue("filtermetadata_tag"));
            fsp.setCustomParam(KEY_QUERY, "query");

            // The result arrives under "filterqueryparam", which stores it in filtermetadata_tag
            // and rebuilds the input entry.
            fsp.setCloseCallBack(new CloseCallBack(this, "filterqueryparam"));
            StyleCss css = new StyleCss();
            css.setWidth("80%");
            css.setHeight("80%");
            fsp.getOpenStyle().setInlineStyleCss(css);//这里设置弹框宽度
            fsp.getOpenStyle().setShowType(ShowType.Modal);//屏幕中间显示
            this.getView().showForm(fsp);
            this.getView().hideLoading();

        }
    }

    /**
     * Parses metadata_tag into DataSourceMetadata and returns the plain fields of the first
     * FieldInfo whose entity number matches case-insensitively; an empty string or no match yields
     * a new empty list. The string is parsed on each call, so callers may append to the returned
     * list.
     */
    private List<PlainField> getPlainFieldListFromMetadata(String entityNumber) {
        List<PlainField> plainFieldList = new ArrayList<>();
        String modelStr = (String) this.getModel().getValue("metadata_tag");
        DataSourceMetadata model = null;
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(modelStr)) {
            model = JSONObject.parseObject(modelStr, DataSourceMetadata.class);
            List<FieldInfo> fieldInfoList = model.getFieldInfoList();
            Optional<FieldInfo> first = fieldInfoList.stream().filter(e -> e.getEntityNumber().equalsIgnoreCase(entityNumber)).findFirst();
            if (first.isPresent()) {
                FieldInfo fieldInfo = first.get();
                plainFieldList = fieldInfo.getPlainFieldList();
            }
        }
        return plainFieldList;
    }

    /**
     * Same lookup as getPlainFieldListFromMetadata, but it reads the filter metadata string, which
     * supplies the input rows.
     */
    private List<PlainField> getFilterPlainFieldListFromMetadata(String entityNumber) {
        List<PlainField> plainFieldList = new ArrayList<>();
        String modelStr = (String) this.getModel().getValue("filtermetadata_tag");
        DataSourceMetadata model = null;
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(modelStr)) {
            model = JSONObject.parseObject(modelStr, DataSourceMetadata.class);
            List<FieldInfo> fieldInfoList = model.getFieldInfoList();
            Optional<FieldInfo> first = fieldInfoList.stream().filter(e -> e.getEntityNumber().equalsIgnoreCase(entityNumber)).findFirst();
            if (first.isPresent()) {
                FieldInfo fieldInfo = first.get();
                plainFieldList = fieldInfo.getPlainFieldList();
            }
        }
        return plainFieldList;
    }

    /**
     * Appends six fixed outputs in order: result, message, filter, count, status and metaData,
     * each keyed "must". Example: three query fields give a list of nine. These are the names
     * beforeDeleteRow refuses to delete.
     */
    private void insertOutputVar(List<PlainField> list) {
        //增加默认输出参数
        PlainField plainField = new PlainField();
        plainField.setFieldId("result");
        plainField.setFieldName(ResManager.loadKDString("返回的结果集", "BillQueryFlowConfigPlugin_15173705", "ai-gai-plugin"));
        plainField.setFieldType("Array<Object>");
        plainField.setFieldKey("must");
        list.add(plainField);
        PlainField metaPlainField = new PlainField();
        metaPlainField.setFieldId("message");
        metaPlainField.setFieldName(ResManager.loadKDString("错误消息", "BillQueryFlowConfigPlugin_15173706", "ai-gai-plugin"));
        metaPlainField.setFieldType("String");
        metaPlainField.setFieldKey("must");
        list.add(metaPlainField);

        PlainField filterPlainField = new PlainField();
        filterPlainField.setFieldId("filter");
        filterPlainField.setFieldName(ResManager.loadKDString("过滤条件", "BillQueryFlowConfigPlugin_15173707", "ai-gai-plugin"));
        filterPlainField.setFieldType("String");
        filterPlainField.setFieldKey("must");
        list.add(filterPlainField);

        PlainField countPlainField = new PlainField();
        countPlainField.setFieldId("count");
        countPlainField.setFieldName(ResManager.loadKDString("条数", "BillQueryFlowConfigPlugin_15173708", "ai-gai-plugin"));
        countPlainField.setFieldType("Integer");
        countPlainField.setFieldKey("must");
        list.add(countPlainField);

        PlainField statusPlainField = new PlainField();
        statusPlainField.setFieldId("status");
        statusPlainField.setFieldName(ResManager.loadKDString("成功/失败", "BillQueryFlowConfigPlugin_15173709", "ai-gai-plugin"));
        statusPlainField.setFieldType("Boolean");
        statusPlainField.setFieldKey("must");
        list.add(statusPlainField);

        PlainField metaDataPlainField = new PlainField();
        metaDataPlainField.setFieldId("metaData");
        metaDataPlainField.setFieldName(ResManager.loadKDString("元数据信息", "BillQueryFlowConfigPlugin_15173710", "ai-gai-plugin"));
        metaDataPlainField.setFieldType("String");
        metaDataPlainField.setFieldKey("must");
        list.add(metaDataPlainField);
     }
     /**
      * Returns the number of the selected entity object, or an empty string when none is selected;
      * itemClick and initEntityFieldData rely on that to stop early.
      */
     private String getEntityNumber(){
        DynamicObject entityNumberDo = (DynamicObject) getModel().getValue("entitynumber");
        String entityNumber="";
        if(entityNumberDo!=null){
            entityNumber =entityNumberDo.getString(NUMBER);
        }
        return  entityNumber;
    }

    /**
     * Rebuilds entries from the stored metadata for the selected object. The output type refreshes
     * the output tree. Any other type may reset the output to the fixed fields and then rebuilds
     * the input rows from the filter metadata. With no object selected, nothing changes.
     */
    private void initEntityFieldData(String type) {
        String entityNumber = getEntityNumber();
        if (org.apache.commons.lang3.StringUtils.isEmpty(entityNumber)) {
            return;
        }
        List<PlainField> allPlainFieldList = getPlainFieldListFromMetadata(entityNumber);
        List<PlainField> allFilterPlainFieldList=getFilterPlainFieldListFromMetadata(entityNumber);
        if (type.equals(KEY_ENTRYENTITY_OUTPUT)) {
            // After the fixed fields are appended, the list holds at least six entries, so the
            // branch below is always taken.
            insertOutputVar(allPlainFieldList);
            int size = allPlainFieldList.size();

            if (size > 0) {
                IDataModel dataModel = getModel();
                DynamicObjectCollection output = dataModel.getEntryEntity(KEY_ENTRYENTITY_OUTPUT);
                List<PlainField> outputList = new ArrayList<>();
                for (DynamicObject dyn : output) {
                    PlainField plainField = new PlainField();
                    plainField.setFieldId(dyn.getString(KEY_OUTPUT_NAME));
                    plainField.setFieldName(dyn.getString(KEY_OUTPUT_DESC));
                    plainField.setFieldType(dyn.getString(KEY_OUTPUT_TYPE));
                    outputList.add(plainField);
                }

                List<PlainField> filterOutputList = new ArrayList<>();
                for (int i = 0; i < allPlainFieldList.size(); i++) {
                    PlainField plainField = allPlainFieldList.get(i);
                    if (outputList.stream().filter(e -> e.getFieldId().equals(plainField.getFieldId())).count() == 0) {
                        filterOutputList.add(plainField);
                    } else {
                        for (int j = 0; j < outputList.size(); j++) {
                            if (outputList.get(j).getFieldId().equalsIgnoreCase(plainField.getFieldId())) {
                                outputList.get(j).setFieldKey("must");
                                PlainField field = outputList.get(j);
                                filterOutputList.add(field);
                            }
                        }
                    }
                }
                // The output tree is loaded from the full list, with the metadata fields first and
                // the fixed fields after them, converted to parameter definitions.
                ParamTreeLoader.create(PARAM_TREE_OUTPUT_CONFIG, this.getView(), this.getModel())
                        .loadTreeData(this.getFlow(), ParamDefinitionUtils.convertPlainFieldToParamDefinition(allPlainFieldList));
                }
            this.getView().updateView(KEY_ENTRYENTITY_OUTPUT);
        }
          else {
            // When the query metadata has no fields for this object, the output entry is reset to
            // the six fixed fields, written row by row.
            if (allPlainFieldList.size() == 0) {
                insertOutputVar(allPlainFieldList);
                this.getModel().deleteEntryData(KEY_ENTRYENTITY_OUTPUT);
                int size = allPlainFieldList.size();
                if (size > 0) {
                    IDataModel dataModel = getModel();
                    dataModel.batchCreateNewEntryRow(KEY_ENTRYENTITY_OUTPUT, size);
                    for (int i = 0; i < allPlainFieldList.size(); i++) {
                        PlainField plainField = allPlainFieldList.get(i);
                        dataModel.setValue(KEY_OUTPUT_DESC, plainField.getFieldName(), i);
                        dataModel.setValue(KEY_OUTPUT_NAME, plainField.getFieldId(), i);
                        dataModel.setValue(KEY_OUTPUT_TYPE, plainField.getFieldType(), i);
                    }
                }
                this.getView().updateView(KEY_ENTRYENTITY_OUTPUT);

            }
            //增加输入参数
            int size = allFilterPlainFieldList.size();
            if (size > 0) {
                IDataModel dataModel = getModel();
                DynamicObjectCollection input = dataModel.getEntryEntity(KEY_ENTRYENTITY_INPUT);
                List<Field> inputList = new ArrayList<>();
                for (DynamicObject dyn : input) {
                    Field plainField = new Field();
                    plainField.setFieldId(dyn.getString(KEY_INPUT_NAME));
                    plainField.setFieldName(dyn.getString(KEY_INPUT_DESC));
                    plainField.setFieldType(dyn.getString(KEY_INPUT_TYPE));
                    plainField.setOperator(dyn.getString(KEY_INPUT_OPERATOR));
                    plainField.setIsInput(dyn.getString(KEY_INPUT_ISINPUT));
                    plainField.setRefrese(dyn.getString(KEY_INPUT_SOURCEPARAM));
                    plainField.setReferenceParam(dyn.getString(PARAM_TREE_INPUT_CONFIG.getReferenceParam()));
                    plainField.setReferenceParamFullPath(dyn.getString(PARAM_TREE_INPUT_CONFIG.getReferenceParamFullPath()));
                    plainField.setIntputValue(dyn.getString(KEY_INPUT_VALUE));
                    inputList.add(plainField);
                }
                List<Field> filterinputList = new ArrayList<>();
                for (int i = 0; i < allFilterPlainFieldList.size(); i++) {
                    PlainField plainField = allFilterPlainFieldList.get(i);

                    if (inputList.stream().filter(e -> e.getFieldId().equals(plainField.getFieldId())).count() == 0) {
                        Field field = new Field();
                        field.setFieldId(plainField.getFieldId());
                        field.setFieldName(plainField.getFieldName());
                        field.setFieldType(plainField.getFieldType());
                        filterinputList.add(field);
                    } else {

                        for (int j = 0; j < inputList.size(); j++) {
                            if (inputList.get(j).getFieldId().equalsIgnoreCase(plainField.getFieldId())) {
                                Field field = inputList.get(j);
                                filterinputList.add(field);
                            }
                        }
                    }
                }
                // The old rows are deleted before the new ones are created, which is why the
                // snapshots above are taken first.
                this.getModel().deleteEntryData(KEY_ENTRYENTITY_INPUT);
                dataModel.batchCreateNewEntryRow(KEY_ENTRYENTITY_INPUT, filterinputList.size());
                dataModel.beginInit();
                ParamTreeLoader paramTreeLoader = ParamTreeLoader.create(PARAM_TREE_INPUT_CONFIG, this.getView(), this.getModel());
                for (int i = 0; i < filterinputList.size(); i++) {
                    Field plainField = filterinputList.get(i);
                    dataModel.setValue(KEY_INPUT_DESC, plainField.getFieldName(), i);
                    dataModel.setValue(KEY_INPUT_NAME, plainField.getFieldId(), i);
                    dataModel.setValue(KEY_INPUT_TYPE, plainField.getFieldType(), i);
                    dataModel.setValue(KEY_INPUT_OPERATOR, plainField.getOperator(), i);
                    dataModel.setValue(KEY_INPUT_ISINPUT, plainField.getIsInput(), i);
                    dataModel.setValue(KEY_INPUT_SOURCEPARAM, plainField.getRefrese(), i);
                    dataModel.setValue(KEY_INPUT_VALUE, plainField.getIntputValue(), i);
                    // input_reference first gets the constant value, then the flag decides: a
                    // non-constant row switches to the reference parameter and its path, and a
                    // constant row keeps the constant value. A row with no flag keeps the first
                    // value.
                    dataModel.setValue("input_reference", plainField.getIntputValue(), i);
                    String isInput = plainField.getIsInput();
                    if (isInput != null && !paramTreeLoader.isConstant(isInput)) {
                        dataModel.setValue("input_reference", plainField.getReferenceParam(), i);
                        dataModel.setValue("input_reference_path", plainField.getReferenceParamFullPath(), i);
                        dataModel.setValue("input_isconstant", plainField.getIsInput(), i);
                    }
                    if (isInput != null && paramTreeLoader.isConstant(isInput)) {
                        dataModel.setValue("input_isconstant", plainField.getIsInput(), i);
                        dataModel.setValue("input_constant_value", plainField.getIntputValue(), i);
                        dataModel.setValue("input_reference", plainField.getIntputValue(), i);


                    }

                }
                dataModel.endInit();
            }else{
                // With no filter fields for this object, the input entry is emptied.
                this.getModel().deleteEntryData(KEY_ENTRYENTITY_INPUT);

            }
            this.getView().updateView(KEY_ENTRYENTITY_INPUT);
        }


    }
    @Override
    public void saveDataToFlow(Flow flow) {
        // The base class saves first, then clickQueryEntity writes this node's own settings into
        // the action.
        super.saveDataToFlow(flow);
        clickQueryEntity(flow);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }

    /**
     * Looks up the entity object record whose number equals the given value and refreshes the
     * field on the view.
     */
    private void updateBizObjValue(String entityNumber) {
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(entityNumber)) {
            DynamicObject bosEntityobject = BusinessDataServiceHelper.loadSingle("bos_entityobject", new QFilter(NUMBER, "=", entityNumber).toArray());
            this.getModel().setValue("entitynumber", bosEntityobject);
            this.getView().updateView("entitynumber");
        }
    }


    /**
     * Normalizes dialog return data to a JSONObject: null stays null, a JSONObject is returned as
     * is, a String is parsed, and any other object is serialized to JSON and parsed back, e.g. a
     * Map becomes a JSONObject with the same keys.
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

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Action ids are matched case-insensitively, and return data that is null or parses to
        // null is ignored.
        if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(actionId, "selectqueryparam")) {
            if (returnData != null) {
                JSONObject dataJo = parseObj(returnData);
                if (dataJo != null) {
                    String entityNumber = dataJo.getString(ENTITY_NUMBER);
                    // Sets the object under the "entitynumber" key from the returned number, and
                    // does nothing if the number is empty.
                    updateBizObjValue(entityNumber);
                    // The object is set before the metadata is stored and the rebuild runs, so
                    // initEntityFieldData reads the number that the dialog returned.
                    String metadataTag = dataJo.getString("metadata_tag");
                    this.getModel().setValue("metadata_tag", metadataTag);
                    initEntityFieldData(KEY_ENTRYENTITY_OUTPUT);
                    sendParamStructureChangedToCanvas();
                }
            }
        } else if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(actionId, "filterqueryparam")) {
            if (returnData != null) {
                JSONObject dataJo = parseObj(returnData);
                if (dataJo != null) {
                    String entityNumber = dataJo.getString(ENTITY_NUMBER);
                    updateBizObjValue(entityNumber);
                    String metadataTag = dataJo.getString("metadata_tag");
                    this.getModel().setValue("filtermetadata_tag", metadataTag);
                    // Any type other than the output key makes initEntityFieldData rebuild the
                    // input rows from the filter metadata just stored.
                    initEntityFieldData("filter");
                    sendParamStructureChangedToCanvas();
                }
            }
        }
        // The whole view is refreshed after every callback, including ones whose action id is
        // handled only by the base class.
        this.getView().updateView();
    }

    @Override
    protected Map<String, List<String>> getNeedLockColumnMap() {
        // For each entry entity, lists its name and type column keys from the input and output
        // param tree configs.
        Map<String, List<String>> map = new HashMap<>(2);
        map.put(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey(),
                Arrays.asList(PARAM_TREE_INPUT_CONFIG.getNameKey(), PARAM_TREE_INPUT_CONFIG.getTypeKey()));
        map.put(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey(),
                Arrays.asList(PARAM_TREE_OUTPUT_CONFIG.getNameKey(), PARAM_TREE_OUTPUT_CONFIG.getTypeKey()));
        return map;
    }

    @Override
    protected Optional<String> check() {
        // Walks both entries and returns the first problem found: a blank name, a blank type, or a
        // blank value on a top-level row. The row counter is 1-based and counts every row, so a
        // blank type on the second row reports 2.
        List<ParamTreeConfig> paramTreeConfigs = Arrays.asList(PARAM_TREE_INPUT_CONFIG, PARAM_TREE_OUTPUT_CONFIG);
        for (ParamTreeConfig config : paramTreeConfigs) {
            DynamicObjectCollection rows = this.getModel().getEntryEntity(config.getEntryEntityKey());
            if (rows == null || rows.isEmpty()) {
                continue;
            }
            int i = 1;
            for (DynamicObject row : rows) {
                String name = row.getString(config.getNameKey());
                if (org.apache.commons.lang3.StringUtils.isBlank(name)) {
                    return Optional.of(String.format(ResManager.loadKDString("请按要求填写第%s行'参数名'",
                            "ParamTreeValidator_2", "ai-gai-plugin"), i));
                }
                String type = row.getString(config.getTypeKey());
                if (org.apache.commons.lang3.StringUtils.isBlank(type)) {
                    return Optional.of(String.format(ResManager.loadKDString("请按要求填写第%s行'参数类型'",
                            "ParamTreeValidator_3", "ai-gai-plugin"), i));
                }

                //当比较符式is null  is not null时，不校验
                boolean isSkipParamValueCheck = false;
                // Only rows that have an operator column can skip the value check, and the match
                // on "is null" or "is not null" is exact here.
                if (row.containsProperty("input_operator")) {
                    String operator = row.getString("input_operator");
                    if ("is null".equals(operator) || "is not null".equals(operator)) {
                        isSkipParamValueCheck = true;
                    }
                }

                //判断是否是子节点
                Object pid = row.get("pid");
                // A row whose pid is null or the Long zero counts as top-level, and only top-level
                // rows need a value.
                boolean isChildRow = pid != null && !Long.valueOf(0L).equals(pid);

                //判断参数值字段是否隐藏
                Control paramValueControl = getControl(config.getReferenceParam());
                // When the value control is missing or hidden, a blank value is not reported.
                boolean isControlInvisible = paramValueControl == null || paramValueControl.isInvisible();

                // 若是子节点，不校验参数值
                if (!isChildRow) {
                    String paramValue = row.getString(config.getReferenceParam());
                    if (org.apache.commons.lang3.StringUtils.isBlank(paramValue) && !isSkipParamValueCheck && !isControlInvisible) {
                        return Optional.of(String.format(ResManager.loadKDString("请按要求填写第%s行'参数值'",
                                "ParamTreeValidator_4", "ai-gai-plugin"), i));
                    }
                }
                i = i + 1;
            }
        }
        return Optional.empty();
    }

}
