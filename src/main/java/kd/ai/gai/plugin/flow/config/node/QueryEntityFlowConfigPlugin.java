/*
 * Configures a flow node that queries business-object records through a language model, moving
 * settings between the node's form model and a BillNLQueryAction. initData reads the action into
 * the form: prompts, model, filter rows, field metadata, chat-history settings and model
 * parameters. saveDataToFlow writes them back through clickQueryEntity. Choosing a business
 * object, or returning from the field-picker form, rebuilds the output parameter tree or the
 * filter entry from the metadata_tag and filtermetadata_tag strings, and row deletion keeps those
 * strings in step. Property changes toggle the chat-history controls, and nodeValidate requires a
 * business object and a model before deferring to the base checks.
 */
package kd.ai.gai.plugin.flow.config.node;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.BillNLQueryAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LLMUserChatHistoryConfig;
import kd.ai.gai.core.engine.flow.QueryEntityConfig;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.enuz.LLMTaskType;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.enuz.process.LLMContextSource;
import kd.ai.gai.core.flow.SessionVariableHelper;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.nl2api.model.PlainField;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.common.QueryCommonOperator;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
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
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.LargeTextOtherEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Form plugin for one query node; the type argument is the action type that getAction returns. The
 * BeforeF7SelectListener handler is empty.
 */
public class QueryEntityFlowConfigPlugin extends AbstractFlowConfigPlugin<BillNLQueryAction> implements BeforeF7SelectListener {
    private static final Log log = LogFactory.getLog(QueryEntityFlowConfigPlugin.class);
    /**
     * Custom-parameter key that passes the selected object's number to the field-picker form; the
     * same key is read back from the form's returned JSON.
     */
    public static final String ENTITY_NUMBER = "entityNumber";
    public static final String NUMBER = "number";

    /**
     * Entry keys for the input, output and filter rows; beforeDeleteRow and initEntityFieldData
     * branch on them.
     */
    private final static String KEY_ENTRYENTITY_INPUT = "input";
    private final static String KEY_ENTRYENTITY_OUTPUT = "output";
    private final static String KEY_ENTRYENTITY_FILTER = "filter";
    private final static String KEY_INPUT_TYPE = "input_type";
    private final static String KEY_INPUT_NAME = "input_name";
    private final static String KEY_OUTPUT_TYPE = "output_type";
    private final static String KEY_OUTPUT_NAME = "output_name";
    private final static String KEY_OUTPUT_DESC = "output_desc";
    /**
     * Model combo key; checkLlm treats a blank value as no model chosen.
     */
    private final static String LLM = "llm";
    private final static String USER_PROMPT = "user_prompt";
    private final static String SYS_PROMPT = "sys_prompt";
    private final static String QUERY_OBJ_FIELD_SEL = "query_obj_field_sel";

    /**
     * Id of the gai_prompt record whose prompt_tag is the default system prompt when the system
     * prompt's tag field is empty.
     */
    private final static long fid = 2224086256877330432L;


    private static final String BTN_FULL_SCREEN_SYSTEM = "systemfullscreen";
    private static final String BTN_FULL_SCREEN_USER = "userfullscreen";
    private final static String KEY_USER_PROMPT = "user_prompt";
    private final static String KEY_SYS_PROMPT = "sys_prompt";
    // 开启聊天消息
    private final static String KEY_ENABLE_CHAT_MSG = "enable_chat_msg";
    // 对话上下文来源
    private final static String KEY_CONTEXT_SOURCE = "context_source";
    /**
     * Combo holding the session variable used as chat context; it is shown only when chat messages
     * are on and the source is session_variable_history.
     */
    private final static String KEY_CONTEXT_SESSION_VARIABLE = "context_session_variable";
    // 参考消息条数：决定上下文的消息数
    private final static String KEY_USER_CHAT_HISTORY_COUNT = "user_chat_history_count";
    /**
     * Button that opens the model-parameter dialog; the dialog's close callback id routes its
     * result into the modelparams field as text.
     */
    private static final String BTN_MODEL_PARAMS = "btn_model_params";
    private static final String MODEL_PARAMS_CALLBACK_ACTION_ID = "model_params_callback";
    private static final String GAI_FLOW_MODEL_PARAM_FORM_ID = "gai_flow_model_param";
    private static final String KEY_MODEL_PARAMS = "modelparams";
    /**
     * Returns false for every entity key; this node's own callback ids are handled in
     * closedCallBack.
     */
    @Override
    protected boolean needChangeParamTypeOnClosedCallBack(String entityKey) {
        return false;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_MODEL_PARAMS);
        this.addItemClickListeners(new String[]{"toolbar_output", "advcontoolbarap4"});
    }

    @Override
    protected void setComboItem() {
        // The input and output type combos get separate lists from the same factory. The model
        // combo lists models for the PROCESS task type, scoped by the current flow's id passed as
        // a string.
        List<ComboItem> itemList = GaiFieldTypeInitUtils.createVarTypeComboItem();
        ComboEdit inputEdit = (ComboEdit) getControl(KEY_INPUT_TYPE);
        inputEdit.setComboItems(itemList);
        String id = String.valueOf(getFlow().getId());
        List<ComboItem> comboItems = GaiFieldTypeInitUtils.createLlmComboItem(LLMTaskType.PROCESS.getId(), id, true);
        ComboEdit llmComboEdit = (ComboEdit) getView().getControl(LLM);
        llmComboEdit.setComboItems(comboItems);
        List<ComboItem> outputItemList = GaiFieldTypeInitUtils.createVarTypeComboItem();
        ComboEdit outputEdit = (ComboEdit) getControl(KEY_OUTPUT_TYPE);
        outputEdit.setComboItems(outputItemList);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The preset flag comes from the parent process view, not this node's model. Preset nodes
        // keep only the model selector editable and lock the prompt and advanced panels.
        Boolean ispreset = (Boolean) getGaiProcessView().getModel().getValue("ispreset");
        if (ispreset) {
            // 可编辑的字段
            getView().setEnable(Boolean.TRUE, LLM);
            // 不可编辑的字段
            getView().setEnable(Boolean.FALSE, "advconap", "advconap2", USER_PROMPT,
                    "flexpanelap");
        }
        // History count and context source follow the chat-message switch. The session-variable
        // combo starts hidden and is shown only if chat is on and the source is
        // session_variable_history, the same rule propertyChanged applies.
        Boolean enableChatMsg = (Boolean) getModel().getValue(KEY_ENABLE_CHAT_MSG);
        getView().setVisible(enableChatMsg, KEY_USER_CHAT_HISTORY_COUNT, KEY_CONTEXT_SOURCE);
        getView().setVisible(false, KEY_CONTEXT_SESSION_VARIABLE);
        // 会话变量
        SessionVariableHelper.initContextSessionVariableComboItems(this.getView(), this.getFlow(),
                KEY_CONTEXT_SESSION_VARIABLE);
        if (enableChatMsg) {
            Object contextSource = this.getModel().getValue(KEY_CONTEXT_SOURCE);
            if (contextSource.equals(LLMContextSource.session_variable_history.getCode())) {
                getView().setVisible(true, KEY_CONTEXT_SESSION_VARIABLE);
            }
        }
    }


    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);

    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        // For the output entry, each selected row's full name is built from the parameter tree and
        // checked against the fixed names that insertOutputVar adds. A fixed name cancels the
        // whole delete with a tip. Any other name is removed from metadata_tag, so later rebuilds
        // from that string no longer include it.
        if (e.getEntryProp().getName().equals(KEY_ENTRYENTITY_OUTPUT)) {
            for (int i = 0; i < e.getRowIndexs().length; i++) {
                String metaData = (String) this.getModel().getValue("metadata_tag");
                String fullName = ParamDefinitionUtils.getParamFullName(this.getModel().getEntryEntity(e.getEntryProp().getName()), PARAM_TREE_OUTPUT_CONFIG.getNameKey(), e.getRowIndexs()[i]);
                // Nested result columns are named "result.<field>"; substring(7) drops the
                // seven-character prefix, so "result.amount" becomes "amount" before it is
                // matched.
                if (fullName.contains("result.")) {
                    fullName = fullName.substring(7);
                }
                if (fullName.equals("filter") || fullName.equals("metaData") || fullName.equals("message")
                        || fullName.equals("count") || fullName.equals("status") || fullName.equals("result")) {
                    // The tip shows for 3000 ms; the break below stops checking further rows once
                    // the delete is cancelled.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s是固定字段，不允许删除", "Common_DELETE_1000", "ai-gai-plugin"), fullName), 3000);
                    e.setCancel(true);
                    break;
                } else {
                    metaData = QueryCommonOperator.reomveFieldId(metaData, fullName);
                    this.getModel().setValue("metadata_tag", metaData);
                }
            }
        } else if (e.getEntryProp().getName().equals("filter")) {
            // For the filter entry, each deleted row's filtername is removed from
            // filtermetadata_tag. The tag is re-read on every pass, so successive removals add up.
            for (int i = 0; i < e.getRowIndexs().length; i++) {
                String filterMetaData = (String) this.getModel().getValue("filtermetadata_tag");
                String fieldName = (String) this.getModel().getEntryRowEntity(e.getEntryProp().getName(), e.getRowIndexs()[i]).get("filtername");
                String newFilterMetaData = QueryCommonOperator.reomveFieldId(filterMetaData, fieldName);
                this.getModel().setValue("filtermetadata_tag", newFilterMetaData);
            }

        }
    }

    @Override
    protected Optional<String> check() {
        Optional<String> sessionVariableValidateInfo =
                SessionVariableHelper.getSessionVariableValidateInfo(this.getModel(), KEY_ENABLE_CHAT_MSG, KEY_CONTEXT_SOURCE, KEY_CONTEXT_SESSION_VARIABLE);
        if (sessionVariableValidateInfo.isPresent()) {
            return sessionVariableValidateInfo;
        }
        return super.check();
    }

    /**
     * Returns an empty string rather than null when a business object is chosen, so callers can
     * test the length.
     */
    public String checkBill() {
        DynamicObject entityNumber = (DynamicObject) this.getModel().getValue("entitynumber");
        if (entityNumber == null) {
            return ResManager.loadKDString("请选择业务对象。", "GaiProcessRepoReplySetPlugin_0", "ai-gai-plugin");
        }
        return "";
    }


    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    @Override
    public NodeValidateInfo nodeValidate(ProcessNodeType noteType, int nodeId) {
        String validMessage = this.checkBill();
        validMessage = validMessage.length() == 0 ? this.checkLlm() : validMessage;
        NodeValidateInfo validateInfo = new NodeValidateInfo();
        validateInfo.setNodeId(nodeId);
        validateInfo.setValidMessage(validMessage);
        if (StringUtils.isNotBlank(validMessage)) {
            validateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
        } else {
            validateInfo.setStatus(NodeValidateInfo.ValidateStatus.PASS.getValue());
        }
        if (validMessage != null && validMessage.length() > 0) {
            return validateInfo;
        }
        return super.nodeValidate(noteType, nodeId);
    }


    /**
     * The model value is a combo string; a blank value counts as not selected.
     */
    public String checkLlm() {
        String llm = (String) this.getModel().getValue(LLM);
        if (StringUtils.isBlank(llm)) {
            return ResManager.loadKDString("请选择语言模型。", "GaiProcessRepoReplySetPlugin_4", "ai-gai-plugin");
        }
        return "";
    }


    /**
     * Returns the prompt_tag of the gai_prompt record matched by name, or null when no record is
     * found.
     */
    public String queryPromptTemplate(String name) {
        QFilter qFilter = new QFilter("name", "=", name);
        QFilter[] qFilters = {qFilter};
        String selectFields = "id,name,prompt_tag";
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("gai_prompt", selectFields, qFilters);
        if (dynamicObject == null) {
            return null;
        }
        return dynamicObject.getString("prompt_tag");
    }

    /**
     * Same lookup by primary id; initData and clickQueryEntity call it with fid.
     */
    public String queryPromptTemplate(Long fid) {
        QFilter qFilter = new QFilter("id", "=", fid);
        QFilter[] qFilters = {qFilter};
        String selectFields = "id,name,prompt_tag";
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("gai_prompt", selectFields, qFilters);
        if (dynamicObject == null) {
            return null;
        }
        return dynamicObject.getString("prompt_tag");
    }

    /**
     * Writes the form's state into the node's action: prompt config, metadata strings, permission
     * flag, business object id, filter variables, chat-history settings and model parameters.
     * saveDataToFlow calls it after the base class has saved its part.
     */
    private void clickQueryEntity(Flow flow) {
        BillNLQueryAction queryEntityAction = getAction(flow);
        LargeTextOtherEdit sysLargeTextEdit = (LargeTextOtherEdit) getView()
                .getControl(KEY_SYS_PROMPT);
        String sysTagFieldKey = sysLargeTextEdit.getTagFieldKey();
        String sysPrompt = (String) getModel().getValue(sysTagFieldKey);
        // The system prompt falls back in order: the tag field, then the fid template, then the
        // plain sys_prompt field if the template is missing or empty.
        if (sysPrompt.length() == 0) {
            sysPrompt = queryPromptTemplate(fid);
        }
        LargeTextOtherEdit userLargeTextEdit = (LargeTextOtherEdit) getView()
                .getControl(KEY_USER_PROMPT);
        String userTagFieldKey = userLargeTextEdit.getTagFieldKey();
        String llm = (String) getModel().getValue(LLM);
        String userPrompt = (String) getModel().getValue(userTagFieldKey);
        // The user prompt prefers the tag field and falls back to the plain user_prompt field.
        if (StringUtils.isEmpty(userPrompt)) {
            userPrompt = (String) getModel().getValue(USER_PROMPT);
        }
        if (StringUtils.isEmpty(sysPrompt)) {
            sysPrompt = (String) getModel().getValue(SYS_PROMPT);
        }

        QueryEntityConfig queryEntityConfig = new QueryEntityConfig(llm, userPrompt, sysPrompt);
        queryEntityAction.setQueryENtityConfig(queryEntityConfig);
        // metadata_tag is stored as-is; it is the same string the picker returns and
        // initEntityFieldData parses.
        queryEntityAction.setMetaData((String) getModel().getValue("metadata_tag"));
        // A missing ispermission value is stored as "true". Otherwise the value's text, such as
        // "true" or "false", is kept, and loadMessage reads it back ignoring case.
        queryEntityAction.setPermission(
                getModel().getValue("ispermission") == null ? "true" : String.valueOf(getModel().getValue("ispermission")));
        queryEntityAction.setFilter((String) getModel().getValue("filtermetadata_tag"));
        // The bill id is the selected object's primary key as text; with no object selected,
        // String.valueOf yields "null".
        queryEntityAction.setBillId(String.valueOf(getEntityPkValue()));

        // filterVars stays null when the filter entry is empty, so the action gets null rather
        // than an empty list, and loadMessage then creates no rows.
        List<Var> filterVars = null;
        DynamicObjectCollection filterDoc = this.getModel().getEntryEntity(KEY_ENTRYENTITY_FILTER);
        if (filterDoc != null && filterDoc.size() > 0) {
            filterVars = new ArrayList<>();
            for (DynamicObject row : filterDoc) {
                String name = row.getString("filtername");
                String type = row.getString("filtertype");
                String desc = row.getString("filterdesc");
                Var var = new Var(name, type, desc);
                filterVars.add(var);
            }
        }
        queryEntityAction.setFilterList(filterVars);
        // 对话消息
        boolean openUserChatHistory = (Boolean) this.getModel().getValue(KEY_ENABLE_CHAT_MSG);
        String contextSource = (String) this.getModel().getValue(KEY_CONTEXT_SOURCE);
        BigDecimal userChatHistoryCount = (BigDecimal) this.getModel().getValue(KEY_USER_CHAT_HISTORY_COUNT);
        String sessionVariable = (String) this.getModel().getValue(KEY_CONTEXT_SESSION_VARIABLE);
        LLMUserChatHistoryConfig llmUserChatHistoryConfig = new LLMUserChatHistoryConfig(openUserChatHistory,
                contextSource, userChatHistoryCount, sessionVariable);
        queryEntityAction.setLLMUserChatHistory(llmUserChatHistoryConfig);
        // 模型参数配置
        Object modelParamsObj = this.getModel().getValue(KEY_MODEL_PARAMS);
        String modelParamsValue = modelParamsObj != null ? modelParamsObj.toString() : null;
        queryEntityAction.setModelParams(StringUtils.isNotEmpty(modelParamsValue) ? modelParamsValue : null);
    }


    /**
     * Returns the primary key of the selected business object, or null when none is chosen.
     */
    private Object getEntityPkValue() {
        DynamicObject entityNumberDo = (DynamicObject) this.getModel().getValue("entitynumber");
        Object entityNumber = null;
        if (entityNumberDo != null) {
            entityNumber = entityNumberDo.getPkValue();
        }
        return entityNumber;
    }

    /**
     * Reverses the metadata part of clickQueryEntity, copying the metadata strings, filter rows,
     * permission flag and business object back into the form. Filter rows are deleted first, so
     * repeated loads do not duplicate them.
     */
    private void loadMessage(BillNLQueryAction queryEntityAction) {
        String entityNumber = queryEntityAction.getBillId();
        String metaData = queryEntityAction.getMetaData();
        this.getModel().setValue("metadata_tag", metaData);
        //filter
        List<Var> filterVars = queryEntityAction.getFilterList();
        this.getModel().getDataEntity(true);
        this.getModel().deleteEntryData(KEY_ENTRYENTITY_FILTER);

        if (filterVars != null) {
            // batchCreateNewEntryRow returns the indexes of the new rows, and each Var fills the
            // row at its position; for example, three Vars fill rows[0], rows[1] and rows[2] in
            // list order.
            int[] rows = this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY_FILTER, filterVars.size());

            int i = 0;
            for (Var var : filterVars) {
                int row = rows[i++];
                this.getModel().setValue("filtername", var.getName(), row);
                this.getModel().setValue("filtertype", var.getType(), row);
                this.getModel().setValue("filterdesc", var.getDesc(), row);

            }
        }
        String isPermission = queryEntityAction.isPermission();

        String filterMetadataTag = queryEntityAction.getFilter();
        this.getModel().setValue("filtermetadata_tag", filterMetadataTag);

        // entitynumber receives the id string that clickQueryEntity stored as the bill id.
        this.getModel().setValue("entitynumber", entityNumber);
        // A null permission counts as true. Any other text is true only when it equals "true"
        // ignoring case, so "TRUE" gives true and "no" gives false.
        this.getModel().setValue("ispermission", isPermission == null ? true :
                "true".equalsIgnoreCase(isPermission));

    }


    @Override
    public void initData() {
        super.initData();

        Flow flow = getFlow();
        BillNLQueryAction queryEntityAction = getAction(flow);
        LargeTextOtherEdit sysLargeTextEdit = (LargeTextOtherEdit) getView()
                .getControl(KEY_SYS_PROMPT);
        String sysTagFieldKey = sysLargeTextEdit.getTagFieldKey();
        String sysPrompt = (String) getModel().getValue(sysTagFieldKey);
        // When the tag field is empty, the fid template is copied into both the display field and
        // its tag field, so clickQueryEntity later finds it in the tag field.
        if (sysPrompt.length() == 0) {
            sysPrompt = queryPromptTemplate(fid);
            getModel().setValue(KEY_SYS_PROMPT, sysPrompt);
            getModel().setValue(sysTagFieldKey, sysPrompt);
        }
        LargeTextOtherEdit userLargeTextEdit = (LargeTextOtherEdit) getView()
                .getControl(KEY_USER_PROMPT);
        String userTagFieldKey = userLargeTextEdit.getTagFieldKey();
        QueryEntityConfig queryEntityConfig = queryEntityAction.getQueryENtityConfig();
        // A saved config overrides the default. Both the visible fields and the tag fields are
        // updated, so the display and the stored value agree.
        if (queryEntityConfig != null) {
            this.getModel().setValue(LLM, queryEntityConfig.getLlm());
            this.getModel().setValue(USER_PROMPT, queryEntityConfig.getUserPrompt());
            this.getModel().setValue(KEY_SYS_PROMPT, queryEntityConfig.getSysPrompt());
            this.getModel().setValue(sysTagFieldKey, queryEntityConfig.getSysPrompt());
            this.getModel().setValue(userTagFieldKey, queryEntityConfig.getUserPrompt());
        }
        //输入参数初始化
        List<ParamDefinition> inputParams = queryEntityAction.getParamByGroup(queryEntityAction.getInputParamGroup());
        // A node with no input parameters gets one private string input named "question", loaded
        // into the input tree through ParamTreeLoader.
        if (CollectionUtils.isEmpty(inputParams)) {
            BasicParamDefinition queryParamDefinition = ParamDefinitionBuilder.string("question").asInput().makePrivate().description(ResManager.loadKDString("用户的提问", "QueryEntityFlowConfigPlugin_0", "ai-gai-plugin")).build();
            ParamTreeLoader.create(PARAM_TREE_INPUT_CONFIG, this.getView(), this.getModel()).loadTreeData(flow, Collections.singletonList(queryParamDefinition));
        }
        loadMessage(queryEntityAction);
        // Preset nodes re-enable the model selector here as well as in afterBindData.
        Boolean ispreset = (Boolean) getGaiProcessView().getModel().getValue("ispreset");
        if (ispreset) {
            // 可编辑的字段
            getView().setEnable(Boolean.TRUE, LLM);
        }
        // 对话消息
        LLMUserChatHistoryConfig llmUserChatHistory = queryEntityAction.getLLMUserChatHistory();
        // Without saved history settings the defaults are chat messages off, context from node
        // history and three reference messages.
        if (llmUserChatHistory == null) {
            this.getModel().setValue(KEY_ENABLE_CHAT_MSG, false);
            this.getModel().setValue(KEY_CONTEXT_SOURCE, LLMContextSource.node_history.getCode());
            this.getModel().setValue(KEY_USER_CHAT_HISTORY_COUNT, 3);
        } else {
            this.getModel().setValue(KEY_ENABLE_CHAT_MSG, llmUserChatHistory.getOpenUserChatHistory());
            this.getModel().setValue(KEY_CONTEXT_SOURCE, llmUserChatHistory.getContextSource().getCode());
            this.getModel().setValue(KEY_USER_CHAT_HISTORY_COUNT, llmUserChatHistory.getUserChatHistoryCount());
            this.getModel().setValue(KEY_CONTEXT_SESSION_VARIABLE, llmUserChatHistory.getSessionVariableName());
        }
        // Visibility of count and source follows the switch value just written; the
        // session-variable combo is handled in afterBindData.
        this.getView().setVisible((Boolean) this.getModel().getValue(KEY_ENABLE_CHAT_MSG), KEY_USER_CHAT_HISTORY_COUNT,
                KEY_CONTEXT_SOURCE);
        // 模型参数配置
        String modelParams = queryEntityAction.getModelParams();
        // Model parameters are written only when non-empty; otherwise the field is left as it is.
        if (StringUtils.isNotEmpty(modelParams)) {
            this.getModel().setValue(KEY_MODEL_PARAMS, modelParams);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        String propertyName = e.getProperty().getName();
        if (propertyName.equals(KEY_INPUT_NAME)) {
            ChangeData data = e.getChangeSet()[0];
            validateNodeVarName(KEY_INPUT_NAME, KEY_ENTRYENTITY_INPUT, data);
        }
        if (propertyName.equals(KEY_OUTPUT_NAME)) {
            ChangeData data = e.getChangeSet()[0];
            validateNodeVarName(KEY_OUTPUT_NAME, KEY_ENTRYENTITY_OUTPUT, data);
        }
        // Choosing a different object clears the output and filter rows and rebuilds output from
        // metadata_tag. Re-choosing the same number returns early. A first choice, where the old
        // value is null, rebuilds output without clearing. Clearing the field to null does
        // nothing. sendParamStructureChangedToCanvas follows each rebuild.
        if (propertyName.equals("entitynumber")) {
            ChangeData data = e.getChangeSet()[0];
            if (data.getNewValue() != null) {
                DynamicObject newEntityNumber = (DynamicObject) data.getNewValue();
                DynamicObject oldEntityNumber = (DynamicObject) data.getOldValue();
                if (newEntityNumber != null && oldEntityNumber != null) {
                    if (newEntityNumber.getString(NUMBER).equals(oldEntityNumber
                            .getString(NUMBER))) {
                        return;
                    }
                    this.getModel().deleteEntryData("output");
                    this.getModel().deleteEntryData("filter");
                    initEntityFieldData("output");


                    sendParamStructureChangedToCanvas();
                } else if (newEntityNumber != null && oldEntityNumber == null) {
                    this.initEntityFieldData("output");
                    sendParamStructureChangedToCanvas();
                }
            }
        } else if (propertyName.equals(KEY_ENABLE_CHAT_MSG)) {
            // The session-variable combo shows only when chat is on and the source is
            // session_variable_history. Turning chat off hides the combo but keeps its value.
            boolean enableChatMsg = (Boolean) newValue;
            getView().setVisible(enableChatMsg, KEY_USER_CHAT_HISTORY_COUNT, KEY_CONTEXT_SOURCE);
            String contextSource = (String) getModel().getValue(KEY_CONTEXT_SOURCE);
            if (contextSource.equals(LLMContextSource.session_variable_history.getCode()) && enableChatMsg) {
                getView().setVisible(true, KEY_CONTEXT_SESSION_VARIABLE);
            } else {
                getView().setVisible(false, KEY_CONTEXT_SESSION_VARIABLE);
            }
        } else if (propertyName.equals(KEY_CONTEXT_SOURCE)) {
            // Any other source hides the combo and clears the variable, so the name is not saved
            // with a non-session source.
            if (LLMContextSource.getByCode((String) newValue) == LLMContextSource.session_variable_history) {
                getView().setVisible(true, KEY_CONTEXT_SESSION_VARIABLE);
            } else {
                getView().setVisible(false, KEY_CONTEXT_SESSION_VARIABLE);
                getModel().setValue(KEY_CONTEXT_SESSION_VARIABLE, "");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            String key = button.getKey();
            if (BTN_MODEL_PARAMS.equals(key)) {
                showModelParamForm();
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    @Override
    public void itemClick(ItemClickEvent event) {
        super.itemClick(event);
        String key = event.getItemKey();
        if ("addqueryparam".equals(key)) {
            if (getEntityNumber().isEmpty()) {
                return;
            }
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "Common_Loading", "ai-gai-plugin")));
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(QUERY_OBJ_FIELD_SEL);
            fsp.setCustomParam(ENTITY_NUMBER, getEntityNumber());
            fsp.setCustomParam("metadata_tag", getModel().getValue("metadata_tag"));

            fsp.setCloseCallBack(new CloseCallBack(this, "selectqueryparam"));
            StyleCss css = new StyleCss();
            css.setWidth("80%");
            css.setHeight("80%");
            fsp.getOpenStyle().setInlineStyleCss(css);
            fsp.getOpenStyle().setShowType(ShowType.Modal);

            // The loading mask is hidden right after showForm returns, not when the picker closes.
            this.getView().showForm(fsp);
            this.getView().hideLoading();
        } else if ("addfilterparam".equals(key)) {
            if (getEntityNumber().isEmpty()) {
                return;
            }
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "Common_Loading", "ai-gai-plugin")));
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(QUERY_OBJ_FIELD_SEL);
            fsp.setCustomParam(ENTITY_NUMBER, getEntityNumber());
            fsp.setCustomParam("metadata_tag", getModel().getValue("filtermetadata_tag"));

            fsp.setCloseCallBack(new CloseCallBack(this, "filterqueryparam"));
            StyleCss css = new StyleCss();
            css.setWidth("80%");
            css.setHeight("80%");
            fsp.getOpenStyle().setInlineStyleCss(css);
            fsp.getOpenStyle().setShowType(ShowType.Modal);

            this.getView().showForm(fsp);
            this.getView().hideLoading();
        }

    }

    //插入返回的字段
    private void insertOutputVar(List<PlainField> list) {
        // Appends the six fixed output fields, each marked "must": result (Array<Object>),
        // message, filter, count (Integer), status (Boolean) and metaData. Their ids are the names
        // that beforeDeleteRow refuses to delete.
        PlainField plainField = new PlainField();
        plainField.setFieldId("result");
        plainField.setFieldName(ResManager.loadKDString("返回的结果集", "QueryEntityFlowConfigPlugin_15173715", "ai-gai-plugin"));
        plainField.setFieldType("Array<Object>");
        plainField.setFieldKey("must");
        list.add(plainField);

        PlainField metaPlainField = new PlainField();
        metaPlainField.setFieldId("message");
        metaPlainField.setFieldName(ResManager.loadKDString("消息", "QueryEntityFlowConfigPlugin_15173716", "ai-gai-plugin"));
        metaPlainField.setFieldType("String");
        metaPlainField.setFieldKey("must");
        list.add(metaPlainField);

        PlainField filterPlainField = new PlainField();
        filterPlainField.setFieldId("filter");
        filterPlainField.setFieldName(ResManager.loadKDString("过滤条件", "QueryEntityFlowConfigPlugin_15173717", "ai-gai-plugin"));
        filterPlainField.setFieldType("String");
        filterPlainField.setFieldKey("must");
        list.add(filterPlainField);

        PlainField countPlainField = new PlainField();
        countPlainField.setFieldId("count");
        countPlainField.setFieldName(ResManager.loadKDString("条数", "QueryEntityFlowConfigPlugin_15173718", "ai-gai-plugin"));
        countPlainField.setFieldType("Integer");
        countPlainField.setFieldKey("must");
        list.add(countPlainField);

        PlainField statusPlainField = new PlainField();
        statusPlainField.setFieldId("status");
        statusPlainField.setFieldName(ResManager.loadKDString("成功/失败", "QueryEntityFlowConfigPlugin_15173719", "ai-gai-plugin"));
        statusPlainField.setFieldType("Boolean");
        statusPlainField.setFieldKey("must");
        list.add(statusPlainField);

        PlainField metaDataPlainField = new PlainField();
        metaDataPlainField.setFieldId("metaData");
        metaDataPlainField.setFieldName(ResManager.loadKDString("元数据", "QueryEntityFlowConfigPlugin_15173720", "ai-gai-plugin"));
        metaDataPlainField.setFieldType("String");
        metaDataPlainField.setFieldKey("must");
        list.add(metaDataPlainField);

    }

    /**
     * Returns the selected object's number, or "" when none is chosen, so callers test isEmpty
     * rather than null.
     */
    private String getEntityNumber() {
        DynamicObject entityNumberDo = (DynamicObject) this.getModel().getValue("entitynumber");
        String entityNumber = "";
        if (entityNumberDo != null) {
            entityNumber = entityNumberDo.getString("number");
        }
        return entityNumber;
    }

    /**
     * Rebuilds one side from the stored metadata strings. For "output", it appends the fixed
     * fields to the metadata fields and reloads the output parameter tree. For any other type, it
     * rebuilds the filter rows, keeping existing rows whose id matches a metadata field and adding
     * the rest in metadata order. It returns at once when no business object is chosen.
     */
    private void initEntityFieldData(String type) {
        String entityNumber = this.getEntityNumber();
        if (org.apache.commons.lang3.StringUtils.isEmpty(entityNumber)) {
            return;
        }
        String modelStr = (String) this.getModel().getValue("metadata_tag");
        // Both lists parse the saved tag strings for the current object, and each branch uses one
        // of them.
        List<PlainField> allPlainFieldList = QueryCommonOperator.getPlainFieldListFromMetadata(entityNumber, modelStr);
        String filterModelStr = (String) this.getModel().getValue("filtermetadata_tag");
        List<PlainField> allFilterPlainFieldList = QueryCommonOperator.getPlainFieldListFromMetadata(entityNumber, filterModelStr);
        if (type.equals(KEY_ENTRYENTITY_OUTPUT)) {
            // insertOutputVar makes the list non-empty, so the size check below passes and the
            // output tree is reloaded.
            insertOutputVar(allPlainFieldList);
            int size = allPlainFieldList.size();
            if (size > 0) {
                IDataModel dataModel = this.getModel();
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
                    if (outputList.stream().filter(e -> e.getFieldId().equals(plainField.getFieldId())).count() == 0
                    ) {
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
                // The tree is loaded from the metadata fields plus the fixed fields, converted to
                // parameter definitions.
                ParamTreeLoader.create(PARAM_TREE_OUTPUT_CONFIG, this.getView(), this.getModel())
                        .loadTreeData(this.getFlow(), ParamDefinitionUtils.convertPlainFieldToParamDefinition(allPlainFieldList));
            }
            getView().updateView(KEY_ENTRYENTITY_OUTPUT);
        } else {

            // The output entry is rebuilt here only when the output metadata yields no fields. It
            // then holds just the six fixed fields in insertOutputVar order: rows 0 to 5 are
            // result, message, filter, count, status and metaData.
            if (allPlainFieldList.size() == 0) {
                insertOutputVar(allPlainFieldList);
                getModel().deleteEntryData(KEY_ENTRYENTITY_OUTPUT);
                int size = allPlainFieldList.size();
                if (size > 0) {
                    IDataModel dataModel = this.getModel();
                    dataModel.batchCreateNewEntryRow(KEY_ENTRYENTITY_OUTPUT, size);

                    for (int i = 0; i < allPlainFieldList.size(); i++) {
                        PlainField plainField = allPlainFieldList.get(i);
                        dataModel.setValue(KEY_OUTPUT_DESC, plainField.getFieldName(), i);
                        dataModel.setValue(KEY_OUTPUT_NAME, plainField.getFieldId(), i);
                        dataModel.setValue(KEY_OUTPUT_TYPE, plainField.getFieldType(), i);
                    }
                }
                getView().updateView(KEY_ENTRYENTITY_OUTPUT);
            }


            //输入参数初始化
            int size = allFilterPlainFieldList.size();
            // Existing filter rows are matched to metadata fields by id. A match keeps the row's
            // own name, description and type; a field without a match takes the metadata values.
            // For example, rows {a} with metadata {a, b} give rows a (kept) and b (new).
            if (size > 0) {
                IDataModel dataModel = this.getModel();
                DynamicObjectCollection input = dataModel.getEntryEntity("filter");
                List<QueryCommonOperator.Field> inputList = new ArrayList<>();
                for (DynamicObject dyn : input) {
                    QueryCommonOperator.Field plainField = new QueryCommonOperator.Field();
                    plainField.setFieldId(dyn.getString("filtername"));
                    plainField.setFieldName(dyn.getString("filterdesc"));
                    plainField.setFieldType(dyn.getString("filtertype"));
                    inputList.add(plainField);
                }
                List<QueryCommonOperator.Field> filterinputList = new ArrayList<>();
                for (int i = 0; i < allFilterPlainFieldList.size(); i++) {
                    PlainField plainField = allFilterPlainFieldList.get(i);
                    if (inputList.stream().filter(e -> e.getFieldId().equals(plainField.getFieldId())).count() == 0) {
                        QueryCommonOperator.Field field = new QueryCommonOperator.Field();
                        field.setFieldId(plainField.getFieldId());
                        field.setFieldName(plainField.getFieldName());
                        field.setFieldType(plainField.getFieldType());
                        filterinputList.add(field);
                    } else {
                        for (int j = 0; j < inputList.size(); j++) {
                            if (inputList.get(j).getFieldId().equalsIgnoreCase(plainField.getFieldId())) {
                                QueryCommonOperator.Field field = inputList.get(j);
                                filterinputList.add(field);
                            }
                        }
                    }
                }
                // The entry is cleared and recreated from filterinputList in one pass. Rows
                // therefore follow metadata order, and rows absent from the metadata are dropped.
                this.getModel().deleteEntryData("filter");
                dataModel.batchCreateNewEntryRow("filter", filterinputList.size());
                for (int i = 0; i < filterinputList.size(); i++) {
                    QueryCommonOperator.Field plainField = filterinputList.get(i);
                    dataModel.setValue("filterdesc", plainField.getFieldName(), i);
                    dataModel.setValue("filtername", plainField.getFieldId(), i);
                    dataModel.setValue("filtertype", plainField.getFieldType(), i);
                }


            } else {
                // Filter metadata that yields no fields clears all filter rows.
                this.getModel().deleteEntryData("filter");

            }
            // The filter entry is disabled for direct editing; its rows are rebuilt through the
            // picker callback.
            this.getView().setEnable(Boolean.FALSE, "filter");

            getView().updateView("filter");

        }
    }

    /**
     * Opens the model-parameter dialog as a 500 by 280 modal, passing the stored parameters under
     * "modelParams" when present. closedCallBack stores whatever the dialog returns.
     */
    private void showModelParamForm() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(GAI_FLOW_MODEL_PARAM_FORM_ID);
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("280");
        styleCss.setWidth("500");
        openStyle.setInlineStyleCss(styleCss);
        fsp.setOpenStyle(openStyle);
        Object modelParamsObj = this.getModel().getValue(KEY_MODEL_PARAMS);
        String cachedParams = modelParamsObj != null ? modelParamsObj.toString() : null;
        if (StringUtils.isNotEmpty(cachedParams)) {
            fsp.setCustomParam("modelParams", cachedParams);
        }
        fsp.setCloseCallBack(new CloseCallBack(this, MODEL_PARAMS_CALLBACK_ACTION_ID));
        fsp.setCaption(ResManager.loadKDString("模型参数配置", "LLMFlowConfigPlugin_10", "ai-gai-plugin"));
        this.getView().showForm(fsp);
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        super.saveDataToFlow(flow);
        clickQueryEntity(flow);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    /**
     * Loads the bos_entityobject record with the given number and sets it as the business object;
     * an empty number leaves the field unchanged.
     */
    private void updateBizObjValue(String entityNumber) {
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(entityNumber)) {
            DynamicObject bosEntityobject = BusinessDataServiceHelper.loadSingle("bos_entityobject", new QFilter("number", "=", entityNumber).toArray());
            getModel().setValue("entitynumber", bosEntityobject);
            getView().updateView("entitynumber");
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        //关闭模态界面
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (MODEL_PARAMS_CALLBACK_ACTION_ID.equals(actionId)) {
            if (returnData != null) {
                this.getModel().setValue(KEY_MODEL_PARAMS, returnData.toString());
            }
            return;
        }
        if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(actionId, "selectqueryparam")) {
            if (returnData != null) {
                JSONObject dataJo = QueryCommonOperator.parseObj(returnData);
                if (dataJo != null) {
                    String entityNumber = dataJo.getString(ENTITY_NUMBER);
                    updateBizObjValue(entityNumber);
                    String metadataTag = dataJo.getString("metadata_tag");
                    this.getModel().setValue("metadata_tag", metadataTag);
                    this.initEntityFieldData("output");
                }
            }
        } else if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(actionId, "filterqueryparam")) {
            if (returnData != null) {
                JSONObject dataJo = QueryCommonOperator.parseObj(returnData);
                if (dataJo != null) {
                    String entityNumber = dataJo.getString(ENTITY_NUMBER);
                    updateBizObjValue(entityNumber);
                    String metadataTag = dataJo.getString("metadata_tag");
                    this.getModel().setValue("filtermetadata_tag", metadataTag);
                    this.initEntityFieldData("filter");
                }
            }
        }
    }

    @Override
    protected Map<String, List<String>> getNeedLockColumnMap() {
        Map<String, List<String>> map = new HashMap<>(2);
        map.put(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey(),
                Arrays.asList(PARAM_TREE_INPUT_CONFIG.getNameKey(), PARAM_TREE_INPUT_CONFIG.getTypeKey()));
        map.put(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey(),
                Arrays.asList(PARAM_TREE_OUTPUT_CONFIG.getNameKey(), PARAM_TREE_OUTPUT_CONFIG.getTypeKey()));
        return map;
    }

    @Override
    protected Map<String, String> getFullScreenEditControlMap() {
        Map<String, String> map = new HashMap<>(2);
        map.put(BTN_FULL_SCREEN_SYSTEM, KEY_SYS_PROMPT);
        map.put(BTN_FULL_SCREEN_USER, KEY_USER_PROMPT);
        return map;
    }

}
