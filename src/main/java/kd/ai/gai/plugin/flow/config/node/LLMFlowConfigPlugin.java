/*
 * Form plugin behind the configuration panel of an LLM node in a flow designer. It copies a saved
 * LLMAction into form fields in initData and adjusts visibility and enablement in afterBindData.
 * It reacts to edits in propertyChanged, click handlers and pop-up close callbacks, and writes
 * everything back in saveDataToFlow. KEY_CUR_TEMPLATE holds a PromptTemplateType code that selects
 * the mode. CUSTOM_PROMPT uses a saved prompt record plus user-input and repository references;
 * any other code uses a chosen model with system and user prompt text. Full-screen editing goes
 * through the parent view and the page-cache key "editingFieldKey".
 */
package kd.ai.gai.plugin.flow.config.node;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.flow.ActionBaseInfo;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.LLMUserChatHistoryConfig;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.PromptTemplateContent;
import kd.ai.gai.core.enuz.LLMTaskType;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.enuz.PromptTemplateType;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.process.LLMContextSource;
import kd.ai.gai.core.flow.SessionVariableHelper;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;
import kd.ai.gai.core.flow.param.helper.ParamPathHelper;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.PromptService;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.config.ParamTreeConfig;
import kd.ai.gai.plugin.flow.config.helper.VarParamConverter;
import kd.ai.gai.plugin.flow.config.param.ParamTreeLoader;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.LargeTextOtherEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormController;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * The visible switch KEY_PROMPT_TYPE and the stored code KEY_CUR_TEMPLATE map crosswise: "prompt"
 * pairs with CUSTOM_PROMPT and "custom" pairs with TEMPLATE_PROMPT. Every handler that sets one of
 * them sets the other to match.
 */
public class LLMFlowConfigPlugin extends AbstractFlowConfigPlugin<LLMAction> {

    /**
     * 引用参数选择树弹窗
     */
    public static final String KEY_ENTITY_TREEVIEW = "gai_flow_treeview";
    /**
     * Holds the selected prompt record as a DynamicObject; its "var_configs" and "out_var_configs"
     * collections drive the parameter entries.
     */
    private static final String KEY_PROMPTINFO = "promptinfo";
    /**
     * Stores a reference value in "nodeId#path" form, which getUserInputParam and buildMapperDef
     * split on SEPERATOR.
     */
    private static final String KEY_USERINPUT_PARAM = "userinput";
    /**
     * Display text for the user-input reference. Clicking it opens the reference tree, and
     * clearing it also clears KEY_USERINPUT_PARAM.
     */
    private static final String KEY_USERINPUT_PARAM_NAME = "userinputname";
    /**
     * Reference value for the dynamic repository, saved as the "repoMapper" parameter in
     * custom-prompt mode.
     */
    private static final String KEY_DY_REPO = "dyrepo";

    private static final String KEY_SHOWMESSAGE = "showmessage";

    private static final String KEY_IS_STREAM = "isstream";
    private static final String KEY_MERGE_SHOW = "merge_show";
    private static final String KEY_PROMPT_TYPE = "prompttype";
    /**
     * Integer PromptTemplateType code. check, clickGPTPrompt and isPromptInfoEmpty read it to
     * decide which mode's fields apply.
     */
    private static final String KEY_CUR_TEMPLATE = "currenttemplate";
    private static final String TOOLBAR_PROMPT_CHOOSE = "toolbar_promptchoose";
    private static final String TOOLBAR_SYS_PROMPT = "toolbar_sysprompt";
    private static final String TOOLBAR_INPUT = "toolbar_input";
    private static final String BARKEY_USE_TEMPLATE = "usetemplate";
    private static final String BARKEY_CHANGE_TEMPLATE = "changetemplate";
    private static final String BARKEY_USE_CUSTOMPROMPT = "usecustomprompt";
    private static final String BTN_FULL_SCREEN_SYSTEM = "systemfullscreen";
    private static final String BTN_FULL_SCREEN_USER = "userfullscreen";
    private static final String BTN_INSERT_TPL = "btn_inserttpl";
    private static final String BTN_REFRESH_PARAM = "btn_refreshparam";

    private static final String KEY_LLM = "combofield_llm";
    private static final String KEY_USER_PROMPT = "user_prompt";
    private static final String KEY_USER_PROMPT_TAG = "user_prompt_tag";
    private static final String KEY_SYS_PROMPT = "sys_prompt";
    private static final String KEY_SYS_PROMPT_TAG = "sys_prompt_tag";
    /**
     * The two full-screen fields live in the parent view's model, not in this form; they are
     * reached through getParentView().
     */
    private static final String KEY_FULL_SCREEN_TEXT = "fullscreentext";
    private static final String KEY_FULL_SCREEN_TEXT_TAG = "fullscreentext_tag";
    // 变量参数配置
    private static final String KEY_ENTRYENTITY_VARCONFIG = "var_configs";
    private static final String KEY_ENTRYENTITY_OUTVARCONFIG = "out_var_configs";
    private static final String KEY_ENABLE_CHAT_MSG = "enable_chat_msg";
    private static final String KEY_CONTEXT_SOURCE = "context_source";
    private static final String KEY_CONTEXT_SESSION_VARIABLE = "context_session_variable";

    private static final String KEY_USER_CHAT_HISTORY_COUNT = "user_chat_history_count";

    /**
     * 文本框一键扩大弹窗操作标识
     */
    private static final String OP_FULL_SCREEN_EDIT = "fullscreenedit";

    /**
     * 选择提示词模板回调标识
     */
    private static final String SELECT_TEMPLATE_CALLBACK_ACTION_ID = "select_template_callback";

    /**
     * 选择引用参数回调标识
     */
    private static final String SELECT_REF_PARAM_CALLBACK_ACTION_ID = "select_ref_param_callback";

    /**
     * Separator between node id and parameter path in reference values such as "12#12.answer".
     */
    private static final String SEPERATOR = "#";

    private static final String PROMPT_TYPE_CUSTOM = "custom";

    private static final String PROMPT_TYPE_PROMPT = "prompt";

    /**
     * 提示词类型切换回调
     */
    private static final String CALLBACK_CHANGE_PROMPT_TYPE = "changePromptTypeCallback";

    private static final String KEY_ENABLE_MULTIMODAL = "enable_multimodal";

    /**
     * Image-server value, parsed with Integer.parseInt when saved, so it must be an integer
     * string.
     */
    private static final String KEY_MULTIMODAL_REF_IMG_SERVER = "multimodal_ref_imgserver";

    /**
     * Stores the full parameter path, parsed with ParamPathHelper.parseFullPath on save. The _DESC
     * field beside it holds only the display text.
     */
    private static final String KEY_MULTIMODAL_REF_IMG_URL = "multimodal_ref_imgurl";

    private static final String KEY_MULTIMODAL_REF_IMG_URL_DESC = "multimodal_ref_imgurldesc";

    /**
     * 模型参数配置按钮
     */
    private static final String BTN_MODEL_PARAMS = "btn_model_params";

    /**
     * 模型参数配置回调
     */
    private static final String MODEL_PARAMS_CALLBACK_ACTION_ID = "model_params_callback";

    /**
     * 模型参数配置弹窗ID
     */
    private static final String GAI_FLOW_MODEL_PARAM_FORM_ID = "gai_flow_model_param";

    /**
     * 模型参数存储字段
     */
    private static final String KEY_MODEL_PARAMS = "modelparams";

    @Override
    public void registerListener(EventObject e) {
        // Toolbar item clicks reach beforeItemClick and itemClick, and plain control clicks reach
        // click. The two text fields registered here open reference pickers rather than taking
        // typed input.
        super.registerListener(e);
        Toolbar toolbar = this.getView().getControl(TOOLBAR_PROMPT_CHOOSE);
        toolbar.addItemClickListener(this);
        this.addClickListeners(new String[]{BARKEY_USE_TEMPLATE});
        this.addClickListeners(new String[]{BARKEY_CHANGE_TEMPLATE});
        this.addClickListeners(new String[]{BARKEY_USE_CUSTOMPROMPT});
        this.addClickListeners(new String[]{KEY_USERINPUT_PARAM_NAME});
        this.addItemClickListeners(new String[]{TOOLBAR_SYS_PROMPT});
        this.addClickListeners(new String[]{KEY_MULTIMODAL_REF_IMG_URL_DESC});
        // 模型参数配置按钮监听
        this.addClickListeners(new String[]{BTN_MODEL_PARAMS});

        Toolbar toolbarInput = this.getView().getControl(TOOLBAR_INPUT);
        toolbarInput.addItemClickListener(this);
    }

    @Override
    protected void setComboItem() {
        super.setComboItem();
        // The input-entry config carries the user-input and chat-history options added by
        // getReferenceDataConfig. The user-input combo must be filled from it before the same
        // object is narrowed below for the repository combo.
        RefrenceDataConfig config = getReferenceDataConfig(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
        List<ComboItem> paramItems = this.getComboItem(config);
        ComboEdit userInputEdit = this.getControl(KEY_USERINPUT_PARAM);
        userInputEdit.setComboItems(paramItems);

        // 动态仓库只需要节点的自定义输出和预设输出参数
        List<ProcessNodeType> nodeTypeList = new ArrayList<>(2);
        nodeTypeList.add(ProcessNodeType.CusOption);
        nodeTypeList.add(ProcessNodeType.PresetOption);
        List<String> paramTypeList = new ArrayList<>(1);
        paramTypeList.add(ParamType.STRING.getDesc());

        // Reuses the config object for the dynamic repository: the user-input and history entries
        // are removed, and the config is limited to custom and preset node outputs of string type.
        config.setAddUserChatHistory(false);
        config.setAddUserInput(false);
        config.setOnlyNodeTypeList(nodeTypeList);
        config.setOnlyParamTypeList(paramTypeList);

        paramItems = this.getComboItem(config);
        ComboEdit dyRepo = this.getControl(KEY_DY_REPO);
        dyRepo.setComboItems(paramItems);

        // The model list is built for this flow's id and the PROCESS task type; its item values
        // are the model numbers later passed to getLlmServiceName.
        String id = String.valueOf(getFlow().getId());
        List<ComboItem> comboItems = GaiFieldTypeInitUtils.createLlmComboItem(LLMTaskType.PROCESS.getId(), id, true);
        ComboEdit llmComboEdit = (ComboEdit) this.getView().getControl(KEY_LLM);
        llmComboEdit.setComboItems(comboItems);
    }

    @Override
    protected List<ComboItem> getParamTypeComboItem(String entryEntityKey) {
        // 字符串类型
        if (PARAM_TREE_INPUT_CONFIG.getEntryEntityKey().equals(entryEntityKey)) {
            return GaiFieldTypeInitUtils.createParamTypeComboItem(new ParamType[]{ParamType.STRING});
        }
        return super.getParamTypeComboItem(entryEntityKey);
    }

    @Override
    protected RefrenceDataConfig getReferenceDataConfig(String entryEntityKey) {
        RefrenceDataConfig referenceDataConfig = super.getReferenceDataConfig(entryEntityKey);
        // 输入参数支持引用用户输入和历史消息
        if (PARAM_TREE_INPUT_CONFIG.getEntryEntityKey().equals(entryEntityKey)) {
            referenceDataConfig.setAddUserInput(true);
            referenceDataConfig.setAddUserChatHistory(true);
        }
        return referenceDataConfig;
    }

    @Override
    public void initData() {
        // The parent loads the common parts first. The steps below restore this node's
        // mode-specific fields, and they must run after KEY_CUR_TEMPLATE is set, because
        // setCustomPromptDefaultParams reads it.
        super.initData();
        Flow flow = getFlow();
        LLMAction llmAction = getAction(flow);
        // A prompt id of 0 means no prompt record was saved, so KEY_PROMPTINFO is left untouched
        // in that case.
        long prompt = llmAction.getLlmPromptId();
        // 获取普通输入配置参数[默认仓库]
        Optional<ParamDefinition> dyRepoParamDefOpt = llmAction.getParamByName("DEFAULT_GROUP", "repoMapper");
        ParamDefinition dyRepoParamDef = dyRepoParamDefOpt.orElse(null);

        // 获取普通输入配置参数[用户输入]
        Optional<ParamDefinition> userInputParamDefOpt = llmAction.getParamByName("DEFAULT_GROUP", "userInputMapper");
        ParamDefinition userInputParamDef = userInputParamDefOpt.orElse(null);
        if (userInputParamDef != null) {
            NodeParamPath userInputPath = userInputParamDef.getReferencePath();
            if (userInputPath != null) {
                // Turns the saved reference back into the combo value. The display text goes
                // through convertNodeParam, so a path that lacks its node-id prefix, or uses the
                // "system" node, still resolves.
                String userInputVal = RefrenceParam.getParamValue(userInputPath.getNodeId(),
                        userInputPath.getOutputParamName());
                this.getModel().setValue(KEY_USERINPUT_PARAM, userInputVal);
                getModel().setValue(KEY_USERINPUT_PARAM_NAME,
                        VarParamConverter.generateNodeParamDisplay(flow, convertNodeParam(userInputPath)));
            }
        } else {
            // With no saved mapper, the user input defaults to the start node's
            // "system.user_input".
            initPromptUserInput();
        }

        // 自定义提示词自动加上默认输出参数
        Map<String, ParamDefinition> outputParams = llmAction.getParams().get(llmAction.getOutputParamGroup());
        int promptType = llmAction.getPromptType();
        // When the stored prompt type is non-zero and no output parameters were saved, the default
        // "prompt_output" output is added so the node still exposes a result.
        if (promptType != 0 && (outputParams == null || outputParams.isEmpty())) {
            initCustomPromptOutputParam();
        }

        if (dyRepoParamDef != null) {
            NodeParamPath dyRepoPath = dyRepoParamDef.getReferencePath();
            if (dyRepoPath != null) {
                String userInputVal = RefrenceParam.getParamValue(dyRepoPath.getNodeId(),
                        dyRepoPath.getOutputParamName());
                this.getModel().setValue(KEY_DY_REPO, userInputVal);
            }
        } else {
            // With no saved repository mapper, the field is cleared, and afterBindData then hides
            // it because it is blank.
            this.getModel().setValue(KEY_DY_REPO, null);
        }

        if (prompt != 0L) {
            this.getModel().setValue(KEY_PROMPTINFO, prompt);
        }

        boolean merge = llmAction.isMergeLastMessageCard();
        this.getModel().setValue(KEY_SHOWMESSAGE, llmAction.isShowMessage());
        this.getModel().setValue(KEY_IS_STREAM, llmAction.isStream());
        this.getModel().setValue(KEY_MERGE_SHOW, merge);

        // 上下文配置
        this.setUserChatHistoryInfo(promptType, prompt, llmAction);

        this.getModel().setValue(KEY_CUR_TEMPLATE, promptType);
        String llm = llmAction.getLlm();
        if (StringUtils.isNotEmpty(llm)) {
            this.getModel().setValue(KEY_LLM, llmAction.getLlm());
        }

        // Prompt text goes into the editors' tag fields, which the editors read and
        // savePromptContent writes back, not into the plain prompt fields.
        PromptTemplateContent promptTemplateContent = llmAction.getPromptTemplateContent();
        LargeTextOtherEdit sysLargeTextEdit = this.getView().getControl(KEY_SYS_PROMPT);
        String sysTagFieldKey = sysLargeTextEdit.getTagFieldKey();
        LargeTextOtherEdit userLargeTextEdit = this.getView().getControl(KEY_USER_PROMPT);
        String userTagFieldKey = userLargeTextEdit.getTagFieldKey();
        this.getModel().setValue(userTagFieldKey, promptTemplateContent.getUserPrompt());
        this.getModel().setValue(sysTagFieldKey, promptTemplateContent.getSysPrompt());
        this.getModel().setValue(KEY_ENABLE_MULTIMODAL, llmAction.isEnableMultiModel());

        // 模型参数初始化显示
        String modelParams = llmAction.getModelParams();
        if (StringUtils.isNotEmpty(modelParams)) {
            this.getModel().setValue(KEY_MODEL_PARAMS, modelParams);
        }

        // 回显视觉理解参数引用
        if (llmAction.isEnableMultiModel()) {
            Optional<ParamDefinition> multiModelParamDef = llmAction.getParamByName("DEFAULT_GROUP",
                    "multiModelImageUrl");
            if (multiModelParamDef.isPresent()) {
                NodeParamPath multiModelParamPath = multiModelParamDef.get().getReferencePath();
                if (multiModelParamPath != null) {
                    this.getModel().setValue(KEY_MULTIMODAL_REF_IMG_SERVER,
                            llmAction.getMultiModelImageServer());
                    this.getModel().setValue(KEY_MULTIMODAL_REF_IMG_URL, multiModelParamPath.getFullPath());
                    this.getModel().setValue(KEY_MULTIMODAL_REF_IMG_URL_DESC,
                            VarParamConverter.generateNodeParamDisplay(flow, convertNodeParam(multiModelParamPath)));
                }
            }
        }

        // Adds the default "userInput" input only when the form is not in CUSTOM_PROMPT mode, the
        // switch reads "custom", and the input entry is empty.
        setCustomPromptDefaultParams();

        this.getView().updateView();
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after data binding, so every value read here comes from the model that initData
        // filled.
        super.afterBindData(e);
        Flow flow = getFlow();
        Node node = getAction(flow);
        // parallel action child node doesn't show the Message and Stream field
        int blockNodeId = node.getBlockNodeId();
        if (blockNodeId != -1) {
            Node parentNode = flow.findNodeById(blockNodeId);
            if (parentNode instanceof ParallelAction) {
                this.getModel().setValue(KEY_SHOWMESSAGE, false);
                this.getModel().setValue(KEY_IS_STREAM, false);
                this.getView().setVisible(Boolean.FALSE, new String[]{KEY_SHOWMESSAGE, KEY_IS_STREAM});
                // Clearing the changed flag and refreshing the cache keeps the forced values from
                // marking the form dirty.
                this.getModel().setDataChanged(false);
                this.getModel().updateCache();
            }
        }
        Object promptType = this.getModel().getValue(KEY_CUR_TEMPLATE);
        if (promptType != null) {
            // The switch is set inside beginInit/endInit so its propertyChanged branch, which
            // would raise a confirm dialog, does not fire. clearPromptInfo then blanks the fields
            // of the mode that is not in use.
            this.getModel().beginInit();
            try {
                if (PromptTemplateType.CUSTOM_PROMPT.getCode().equals(promptType)) {
                    this.getModel().setValue(KEY_PROMPT_TYPE, PROMPT_TYPE_PROMPT);
                    clearPromptInfo(PROMPT_TYPE_PROMPT);
                } else {
                    this.getModel().setValue(KEY_PROMPT_TYPE, PROMPT_TYPE_CUSTOM);
                    clearPromptInfo(PROMPT_TYPE_CUSTOM);
                }
            } finally {
                this.getModel().endInit();
            }

        }
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // When not in view mode, the mode switch is enabled only while no prompt is being edited
        // full screen; the full-screen button disables it.
        if (!OperationStatus.VIEW.equals(status)) {
            String editingFieldKey = this.getView().getPageCache().get("editingFieldKey");
            this.getView().setEnable(StringUtils.isBlank(editingFieldKey), new String[]{KEY_PROMPT_TYPE});
        }
        // 动态仓库有值时才可见
        Object dyRepo = this.getModel().getValue(KEY_DY_REPO);
        this.getView().setVisible(StringUtils.isNotBlank(dyRepo), new String[]{KEY_DY_REPO});
        // 设置预设流程设置只读
        Boolean ispreset = (Boolean) this.getGaiProcessView().getModel().getValue("ispreset");
        if (ispreset) {
            this.getView().setEnable(true, new String[]{KEY_LLM, KEY_DY_REPO});
            this.getView().setEnable(false, new String[]{KEY_PROMPTINFO, KEY_USERINPUT_PARAM_NAME,
                    BARKEY_USE_TEMPLATE, BARKEY_CHANGE_TEMPLATE, BARKEY_USE_CUSTOMPROMPT,
                    BTN_INSERT_TPL, KEY_USER_PROMPT, KEY_SYS_PROMPT, KEY_PROMPT_TYPE, KEY_IS_STREAM});
        }
        // 上下文相关
        boolean enableChatMsg = (boolean) this.getModel().getValue(KEY_ENABLE_CHAT_MSG);
        this.getView().setVisible(enableChatMsg, new String[]{KEY_USER_CHAT_HISTORY_COUNT, KEY_CONTEXT_SOURCE});

        // 上下文变量
        SessionVariableHelper.initContextSessionVariableComboItems(this.getView(), flow, KEY_CONTEXT_SESSION_VARIABLE);
        this.getView().setVisible(false, new String[]{KEY_CONTEXT_SESSION_VARIABLE});
        if (enableChatMsg) {
            Object contextSource = this.getModel().getValue(KEY_CONTEXT_SOURCE);
            if (contextSource.equals(LLMContextSource.session_variable_history.getCode())) {
                this.getView().setVisible(true, new String[]{KEY_CONTEXT_SESSION_VARIABLE});
            }
        }
        // Multimodal reference fields start hidden and appear only when the checkbox holds true; a
        // null value counts as unchecked.
        Object enableMultimodel = this.getModel().getValue(KEY_ENABLE_MULTIMODAL);
        this.getView().setVisible(false, new String[]{KEY_MULTIMODAL_REF_IMG_SERVER, KEY_MULTIMODAL_REF_IMG_URL_DESC});
        if (enableMultimodel != null && (boolean) enableMultimodel) {
            this.getView().setVisible(true, new String[]{KEY_MULTIMODAL_REF_IMG_SERVER, KEY_MULTIMODAL_REF_IMG_URL_DESC});
        }

    }

    @Override
    protected void sendParamStructureChangedToCanvas() {
        // The node info sent to the canvas carries the model's display name. getLlmServiceName
        // maps the stored number to a name, falling back to the number itself.
        ActionBaseInfo actionBaseInfo = this.buildParamStructureInfo();
        if (actionBaseInfo != null) {
            Object llmCodeObj = this.getModel().getValue(KEY_LLM);
            String llmCode = llmCodeObj != null ? llmCodeObj.toString() : "";
            if (StringUtils.isNotEmpty(llmCode)) {
                actionBaseInfo.setLlmPromptLLM(getLlmServiceName(llmCode));
            }
            this.sendNodeInfoToCanvas(actionBaseInfo);
        }
    }

    /**
     * 属性变化事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is examined, so each branch handles a
        // single-value change.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        if (KEY_PROMPTINFO.equals(propertyName)) {
            // A new prompt record rebuilds both parameter entries from the record, and the canvas
            // gets the model named in the record's "language_model" field.
            this.fillInputAndOutput();
            DynamicObject promptInfo = (DynamicObject) newValue;
            ActionBaseInfo actionBaseInfo = this.buildParamStructureInfo();
            if (actionBaseInfo != null) {
                String llmCode = promptInfo != null ? promptInfo.getString("language_model") : "";
                actionBaseInfo.setLlmPromptLLM(getLlmServiceName(llmCode));
                this.sendNodeInfoToCanvas(actionBaseInfo);
            }
        } else if (KEY_PROMPT_TYPE.equals(propertyName)) {
            // A blank new value is ignored. The first choice of a mode, or a switch while nothing
            // is configured, clears both entries and applies the new mode at once without asking.
            if (StringUtils.isBlank(newValue)) {
                return;
            }
            if (StringUtils.isBlank(oldValue) ||
                    isPromptInfoEmpty()) {
                this.getModel().deleteEntryData(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
                this.getModel().deleteEntryData(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey());
                if (PROMPT_TYPE_CUSTOM.equals(newValue)) {
                    this.getModel().setValue(KEY_CUR_TEMPLATE, PromptTemplateType.TEMPLATE_PROMPT.getCode());
                    setCustomPromptDefaultParams();
                    initCustomPromptOutputParam();
                } else if (PROMPT_TYPE_PROMPT.equals(newValue)) {
                    this.getModel().setValue(KEY_CUR_TEMPLATE, PromptTemplateType.CUSTOM_PROMPT.getCode());
                    initPromptUserInput();
                }
                return;
            }
            // When there is content to lose, the switch stays as chosen while a Yes/No dialog
            // asks; confirmCallBack either clears and applies the mode or restores the old switch
            // value.
            this.getView().showConfirm(
                    ResManager.loadKDString("切换方式后当前输入参数、提示词、输出参数等都将被清空，确认切换吗？", "LLMFlowConfigPlugin_0",
                            "ai-gai-plugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACK_CHANGE_PROMPT_TYPE));
        } else if (KEY_USERINPUT_PARAM_NAME.equals(propertyName)) {
            // Clearing the displayed reference also clears the hidden reference value, so check
            // sees the user input as missing.
            if (StringUtils.isBlank(newValue)) {
                getModel().setValue(KEY_USERINPUT_PARAM, "");
            }
        } else if (KEY_SYS_PROMPT_TAG.equals(propertyName)) {
            // Reacts only while the system prompt is being edited full screen. Its new text is
            // mirrored into the parent's full-screen fields, and sendFormAction pushes the
            // parent's update to the client.
            String editingFieldKey = this.getPageCache().get("editingFieldKey");
            if (!KEY_SYS_PROMPT.equals(editingFieldKey)) {
                return;
            }
            IFormView parentView = this.getView().getParentView();
            // 全屏页面主要编辑字段-确认用户保存的就是提示词编辑器的值
            parentView.getModel().setValue(KEY_FULL_SCREEN_TEXT, newValue.toString());
            parentView.getModel().setValue(KEY_FULL_SCREEN_TEXT_TAG, newValue.toString());
            parentView.updateView(KEY_FULL_SCREEN_TEXT);
            this.getView().sendFormAction(parentView);
        } else if (propertyName.equals(KEY_ENABLE_CHAT_MSG)) {
            // Toggling history shows the count and source fields. The session-variable field needs
            // both the toggle and the session_variable_history source.
            boolean enableChatMsg = (Boolean) newValue;
            this.getView().setVisible(enableChatMsg, new String[]{KEY_USER_CHAT_HISTORY_COUNT, KEY_CONTEXT_SOURCE});
            String contextSource = (String) this.getModel().getValue(KEY_CONTEXT_SOURCE);
            if (contextSource.equals(LLMContextSource.session_variable_history.getCode()) && enableChatMsg) {
                this.getView().setVisible(true, new String[]{KEY_CONTEXT_SESSION_VARIABLE});
            } else {
                this.getView().setVisible(false, new String[]{KEY_CONTEXT_SESSION_VARIABLE});
            }
        } else if (propertyName.equals(KEY_ENABLE_MULTIMODAL)) {
            ChangeData data = e.getChangeSet()[0];
            // Fields are hidden first, so every early return below leaves them hidden.
            this.getView().setVisible(false, new String[]{KEY_MULTIMODAL_REF_IMG_SERVER, KEY_MULTIMODAL_REF_IMG_URL_DESC});
            if (data == null) {
                return;
            }
            if (!(data.getNewValue() instanceof Boolean)) {
                return;
            }
            boolean checked = (boolean) data.getNewValue();
            if (!checked) {
                return;
            }
            Object llmModel = this.getModel().getValue(KEY_LLM);
            List<Map> services = GaiFieldTypeInitUtils.getServicesCache();
            // A model counts as vision-capable when a cached service with the same "number" has a
            // "servicetag" containing "D". If no model is chosen or the cache is null, the check
            // fails.
            boolean isVisionSupported = llmModel != null && services != null && services.stream()
                    .filter(s -> llmModel.equals(s.get("number")))
                    .map(s -> s.get("servicetag"))
                    .anyMatch(tag -> tag != null && tag.toString().contains("D"));

            if (!isVisionSupported) {
                // Resetting the checkbox inside beginInit/endInit keeps this branch from running
                // again for the reverted value; updateView then shows the unchecked box.
                this.getModel().beginInit();
                this.getView().showTipNotification(ResManager.loadKDString("请选择一个支持视觉理解的模型。",
                        "LLMFlowConfigPlugin_15176170", "ai-gai-plugin"));
                this.getModel().setValue(KEY_ENABLE_MULTIMODAL, false);
                this.getModel().endInit();
                this.getView().updateView(KEY_ENABLE_MULTIMODAL);
                return;
            }
            this.getView().setVisible(true, new String[]{KEY_MULTIMODAL_REF_IMG_SERVER, KEY_MULTIMODAL_REF_IMG_URL_DESC});
        } else if (propertyName.equals(KEY_LLM)) {
            // Any model change turns vision off, because the new model may not support it. Before
            // the canvas is told the new model name, the checkbox must be ticked again and pass
            // the vision check.
            this.getModel().setValue(KEY_ENABLE_MULTIMODAL, false);
            this.getView().updateView(KEY_ENABLE_MULTIMODAL);

            ActionBaseInfo actionBaseInfo = this.buildParamStructureInfo();
            if (actionBaseInfo != null) {
                String llmCode = newValue != null ? newValue.toString() : "";
                actionBaseInfo.setLlmPromptLLM(getLlmServiceName(llmCode));
                this.sendNodeInfoToCanvas(actionBaseInfo);
            }
        } else if (propertyName.equals(KEY_CONTEXT_SOURCE)) {
            // Any source other than session_variable_history hides the session-variable field and
            // clears it, so a stale variable is not saved.
            if (LLMContextSource.getByCode((String) newValue) == LLMContextSource.session_variable_history) {
                this.getView().setVisible(true, new String[]{KEY_CONTEXT_SESSION_VARIABLE});
            } else {
                this.getView().setVisible(false, new String[]{KEY_CONTEXT_SESSION_VARIABLE});
                this.getModel().setValue(KEY_CONTEXT_SESSION_VARIABLE, "");
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        // After the parent's save, the full-screen text is synced first so that clickGPTPrompt
        // reads the final prompt; the multimodal parameter is written last.
        super.saveDataToFlow(flow);
        //全屏页面主要编辑字段-同步其内容到用户选择的字段里面，也即用户的最终取值来源
        this.syncFullScreenTextToPrompt();
        this.clickGPTPrompt(flow, this.getNodeId());
        this.saveMultiModelImageUrl(flow, this.getNodeId());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // 取消选择返回null
        if (StringUtils.equals(actionId, SELECT_TEMPLATE_CALLBACK_ACTION_ID)) {
            // 参数树列表设置
            Object returnData = event.getReturnData();
            // Cancelling the template list returns null, and the view is still refreshed; an empty
            // selection returns before the refresh.
            if (returnData != null) {
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
                // 列表点选择直接返回空
                if (selectedRows.isEmpty()) {
                    return;
                }
                Object[] selectPkArr = selectedRows.getPrimaryKeyValues();
                // The list is single-select, so only the first primary key is loaded as a prompt
                // template record.
                DynamicObject promptTemplateDo = BusinessDataServiceHelper.loadSingle(selectPkArr[0],
                        GaiFormIdEnum.GAI_PROMPT_TEMPLATE.getId());

                // 使用模板的语言模型
                String llm = promptTemplateDo.getString("language_model");
                // Setting the model inside beginInit skips the KEY_LLM branch of propertyChanged,
                // so the vision checkbox is not reset here; the canvas is updated explicitly
                // below.
                this.getModel().beginInit();
                this.getModel().setValue(KEY_LLM, llm);
                this.getModel().endInit();
                this.getView().updateView(KEY_LLM);
                // 提示词内容填充
                setPromptAfterInsertTpl(promptTemplateDo.getString("prompt_tag"));
                // 输入参数填充
                DynamicObjectCollection inputVarDoColl = promptTemplateDo.getDynamicObjectCollection("var_configs");
                setInputParamAfterInsertTpl(inputVarDoColl);
                // 输出参数填充
                DynamicObjectCollection outputVarDoColl = promptTemplateDo.getDynamicObjectCollection("out_var_configs");
                setOutputParamAfterInsertTpl(outputVarDoColl);
                ActionBaseInfo actionBaseInfo = this.buildParamStructureInfo();
                if (actionBaseInfo != null) {
                    actionBaseInfo.setLlmPromptLLM(getLlmServiceName(llm));
                    this.sendNodeInfoToCanvas(actionBaseInfo);
                }
            }
            // 刷新视图
            this.getView().updateView();
        } else if (SELECT_REF_PARAM_CALLBACK_ACTION_ID.equals(actionId)) {
            Object returnData = event.getReturnData();
            if (returnData instanceof ParamDefinition) {
                ParamDefinition param = (ParamDefinition) returnData;
                // The display uses the picked reference path as is, while the stored value is
                // rebuilt from its node id and full path through RefrenceParam.
                getModel().setValue(KEY_USERINPUT_PARAM_NAME, VarParamConverter.generateNodeParamDisplay(getFlow(), param.getReferencePath()));
                getModel().setValue(KEY_USERINPUT_PARAM, RefrenceParam.getParamValue(
                        param.getReferencePath().getNodeId(), param.getReferencePath().getFullPath()));
            }
        } else if (KEY_MULTIMODAL_REF_IMG_URL_DESC.equals(actionId)) {
            Object returnData = event.getReturnData();
            if (returnData instanceof ParamDefinition) {
                ParamDefinition param = (ParamDefinition) returnData;
                // The display text and the full path are both stored; saveMultiModelImageUrl
                // parses the full path when saving.
                getModel().setValue(KEY_MULTIMODAL_REF_IMG_URL_DESC, VarParamConverter.generateNodeParamDisplay(getFlow(), param.getReferencePath()));
                getModel().setValue(KEY_MULTIMODAL_REF_IMG_URL, param.getReferencePath().getFullPath());
            }
        } else if (MODEL_PARAMS_CALLBACK_ACTION_ID.equals(actionId)) {
            Object returnData = event.getReturnData();
            // The pop-up's return value is stored as its string form; a null return, such as a
            // cancelled dialog, keeps the previous parameters.
            if (returnData != null) {
                // 返回新的模型参数
                String modelParamsJson = returnData.toString();
                this.getModel().setValue(KEY_MODEL_PARAMS, modelParamsJson);
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Choosing the custom prompt asks for confirmation first. The item key becomes the
        // callback id, so confirmCallBack can tell this dialog apart.
        if (StringUtils.equals(itemKey, BARKEY_USE_CUSTOMPROMPT)) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(itemKey, this);
            String confirmTip = ResManager.loadKDString("切换后，部分数据会被清空", "GaiProcessPromptSetPlugin_3", "ai-gai-plugin");
            this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Using, changing or inserting a template all open the same template list; the result
        // arrives in closedCallBack under SELECT_TEMPLATE_CALLBACK_ACTION_ID.
        if (BARKEY_CHANGE_TEMPLATE.equals(itemKey) || BARKEY_USE_TEMPLATE.equals(itemKey)) {
            showPromptTemplateForm();
        } else if (BTN_INSERT_TPL.equals(itemKey)) {
            this.showPromptTemplateForm();
        } else if (BTN_REFRESH_PARAM.equals(itemKey)) {
            // Refresh reconciles both entries with the current prompt record. Each call passes
            // that entry's name, type and description keys.
            DynamicObject promptInfo = (DynamicObject) this.getModel().getValue(KEY_PROMPTINFO);
            refreshParam(promptInfo, PARAM_TREE_INPUT_CONFIG, "var_configs", "var",
                    "var_type", "var_name");
            refreshParam(promptInfo, PARAM_TREE_OUTPUT_CONFIG, "out_var_configs", "out_var",
                    "out_var_type", "out_var_name");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Clicks on text fields open the reference tree; clicks on buttons handle full-screen
        // editing and the model-parameter dialog.
        if (source instanceof TextEdit) {
            TextEdit field = (TextEdit) source;
            String key = field.getKey();
            // 选择引用参数
            if (KEY_USERINPUT_PARAM_NAME.equals(key)) {
                showRefParamTreeView(SELECT_REF_PARAM_CALLBACK_ACTION_ID, null);
            }
            // 视觉理解选择引用参数
            if (KEY_MULTIMODAL_REF_IMG_URL_DESC.equals(key)) {
                // The image URL may be a string or an array of any type; buildDisplayedArrayType
                // gives the array label for each ParamType.
                List<String> onlyParamTypeList = new ArrayList<>(8);
                onlyParamTypeList.add(ParamType.STRING.getDesc());
                for (ParamType basicParamType : ParamType.values()) {
                    onlyParamTypeList.add(GaiFieldTypeInitUtils.buildDisplayedArrayType(basicParamType));
                }
                showRefParamTreeView(KEY_MULTIMODAL_REF_IMG_URL_DESC, onlyParamTypeList);
            }
        } else if (source instanceof Button) {
            Button button = (Button) source;
            String operationKey = button.getOperationKey();
            if (OP_FULL_SCREEN_EDIT.equals(operationKey)) {
                // Entering full screen locks the mode switch. afterBindData re-enables it only
                // when no "editingFieldKey" is cached, and the parent is told to show its
                // insert-template button.
                this.getView().setEnable(false, new String[]{KEY_PROMPT_TYPE});
                //全屏通知父页面显示插入模板
                IFormView parentView = this.getView().getParentView();
                parentView.setVisible(true, new String[]{BTN_INSERT_TPL});
                //全屏页面主动往父页面传递内容以便展示
                this.getView().sendFormAction(parentView);
            }

            String btnKey = button.getKey();
            if (BTN_MODEL_PARAMS.equals(btnKey)) {
                this.showModelParamForm();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The callback id tells apart the custom-prompt dialog, the template buttons and the mode
        // switch; any other id, or a non-Yes result for those, does nothing in the first branch.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 确认切换方式
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            switch (callBackId) {
                case BARKEY_USE_CUSTOMPROMPT:
                    // Switching to the saved-prompt mode rebuilds both entries from whatever
                    // prompt record is selected; with none selected they are simply emptied.
                    this.getModel().setValue(KEY_CUR_TEMPLATE, PromptTemplateType.CUSTOM_PROMPT.getCode());
                    this.fillInputAndOutput();
                    this.getView().updateView();
                    break;
                case BARKEY_USE_TEMPLATE:
                case BARKEY_CHANGE_TEMPLATE:
                    this.getModel().setValue(KEY_CUR_TEMPLATE, PromptTemplateType.TEMPLATE_PROMPT.getCode());
                    this.showPromptTemplateForm();
                    break;
                case CALLBACK_CHANGE_PROMPT_TYPE:
                    // On a confirmed switch, both entries and the other mode's fields are cleared
                    // and history settings go back to defaults. The new mode's defaults are then
                    // added, and the canvas gets the new structure.
                    this.getModel().deleteEntryData(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
                    this.getModel().deleteEntryData(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey());
                    Object newValue = this.getModel().getValue(KEY_PROMPT_TYPE);
                    clearPromptInfo(newValue.toString());
                    this.setUserChatHistoryDefaultInfo();
                    if (PROMPT_TYPE_PROMPT.equals(newValue)) {
                        this.getModel().setValue(KEY_CUR_TEMPLATE, PromptTemplateType.CUSTOM_PROMPT.getCode());
                        initPromptUserInput();
                    } else {
                        this.getModel().setValue(KEY_CUR_TEMPLATE, PromptTemplateType.TEMPLATE_PROMPT.getCode());
                        // 初始化默认输出参数
                        initCustomPromptOutputParam();
                        // 初始化默认输入参数
                        setCustomPromptDefaultParams();
                    }
                    this.getView().updateView();
                    this.sendParamStructureChangedToCanvas();
                    break;
                default:
                    break;
            }
        } else {
            // On a cancelled switch, the switch is set back to the opposite value inside
            // beginInit/endInit so that propertyChanged does not ask again.
            if (CALLBACK_CHANGE_PROMPT_TYPE.equals(callBackId)) {
                Object newValue = this.getModel().getValue(KEY_PROMPT_TYPE);
                this.getModel().beginInit();
                this.getModel().setValue(KEY_PROMPT_TYPE, PROMPT_TYPE_CUSTOM.equals(newValue) ? PROMPT_TYPE_PROMPT : PROMPT_TYPE_CUSTOM);
                this.getModel().endInit();
                this.getView().updateView(KEY_PROMPT_TYPE);
            }
        }
    }

    @Override
    protected Optional<String> check() {
        // Returns the first failing rule's message. The mode-specific rules run first, then
        // vision, the session variable and the parent's checks.
        int promptType = (int) this.getModel().getValue(KEY_CUR_TEMPLATE);
        if (promptType == PromptTemplateType.CUSTOM_PROMPT.getCode()) {
            if (this.getModel().getValue(KEY_PROMPTINFO) == null) {
                return Optional.of(ResManager.loadKDString("系统提示词不能为空。", "LLMFlowConfigPlugin_1", "ai-gai-plugin"));
            }
            // In saved-prompt mode the user-input value must not be blank; clickGPTPrompt splits
            // it without a null check.
            if (StringUtils.isBlank(this.getModel().getValue(KEY_USERINPUT_PARAM))) {
                return Optional.of(ResManager.loadKDString("用户输入来源不能为空。", "LLMFlowConfigPlugin_2", "ai-gai-plugin"));
            }
        } else {
            String llm = (String) this.getModel().getValue(KEY_LLM);
            if (StringUtils.isEmpty(llm)) {
                return Optional.of(ResManager.loadKDString("语言模型不能为空。", "LLMFlowConfigPlugin_3", "ai-gai-plugin"));
            }
            // 系统提示词非空校验
            Object sysPrompt = this.getModel().getValue(KEY_SYS_PROMPT_TAG);
            if (StringUtils.isBlank(sysPrompt)) {
                return Optional.of(ResManager.loadKDString("系统提示词不能为空。", "LLMFlowConfigPlugin_1", "ai-gai-plugin"));
            }
        }
        Object enableMultiModel = this.getModel().getValue(KEY_ENABLE_MULTIMODAL);
        if (enableMultiModel != null && (boolean) enableMultiModel) {
            // Validation checks the display field, while saving reads the path field; both are set
            // together by the reference picker.
            Object refImageUrl = this.getModel().getValue(KEY_MULTIMODAL_REF_IMG_URL_DESC);
            if (refImageUrl == null || StringUtils.isEmpty(refImageUrl.toString())) {
                return Optional.of(ResManager.loadKDString("开启视觉理解后，需要选择图片URL",
                        "LLMFlowConfigPlugin_15176171", "ai-gai-plugin"));
            }
        }

        // 开启上下文, 但引用的session参数id未填写
        Optional<String> sessionVariableValidateInfo = SessionVariableHelper.getSessionVariableValidateInfo(this.getModel(), KEY_ENABLE_CHAT_MSG, KEY_CONTEXT_SOURCE, KEY_CONTEXT_SESSION_VARIABLE);
        if (sessionVariableValidateInfo.isPresent()) {
            return sessionVariableValidateInfo;
        }

        return super.check();
    }

    /**
     * 根据模型编码获取模型服务名称
     */
    private String getLlmServiceName(String serviceNumber) {
        // Resolves a model number to its display name by scanning AiccService.getLlmList(). For
        // example, "gpt4" with a matching entry returns that entry's "name", an unknown "gpt4"
        // returns "gpt4", and null or "" returns "".
        if (serviceNumber == null || serviceNumber.isEmpty()) {
            return "";
        }
        List<Map<String, Object>> serviceList = AiccService.getLlmList();
        for (Map<String, Object> service : serviceList) {
            if (serviceNumber.equals(service.get("number"))) {
                return (String) service.get("name");
            }
        }
        return serviceNumber;
    }

    /**
     * 显示模型参数配置表单（弹框）
     */
    private void showModelParamForm() {
        // Opens a 500 by 280 modal for model parameters, passing the current string as the
        // "modelParams" custom parameter; the reply comes back under
        // MODEL_PARAMS_CALLBACK_ACTION_ID.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(GAI_FLOW_MODEL_PARAM_FORM_ID);
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("280");
        styleCss.setWidth("500");
        openStyle.setInlineStyleCss(styleCss);
        fsp.setOpenStyle(openStyle);
        // 传递初始参数值
        Object modelParamsObj = this.getModel().getValue(KEY_MODEL_PARAMS);
        String cachedParams = modelParamsObj != null ? modelParamsObj.toString() : null;
        if (StringUtils.isNotEmpty(cachedParams)) {
            fsp.setCustomParam("modelParams", cachedParams);
        }
        // 设置回调
        fsp.setCloseCallBack(new CloseCallBack(this, MODEL_PARAMS_CALLBACK_ACTION_ID));
        fsp.setCaption(ResManager.loadKDString("模型参数配置", "LLMFlowConfigPlugin_10", "ai-gai-plugin"));
        this.getView().showForm(fsp);
    }

    public void showPromptTemplateForm() {
        // Opens the prompt-template list as a 1080 by 700 single-select lookup with the custom
        // parameter "enable" set to YES. The chosen row reaches closedCallBack.
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId(GaiFormIdEnum.GAI_PROMPT_TEMPLATE.getId());
        lsp.setFormId("bos_templatetreelistf7");

        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setShowTitle(false);
        lsp.setMultiSelect(false);
        // 添加自定义参数
        lsp.setCustomParam("enable", EnableEnum.YES.getKeyStr());

        lsp.setLookUp(true);
        // 设置弹窗大小
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("700");
        inlineStyleCss.setWidth("1080");
        lsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);

        CloseCallBack closeCallBack = new CloseCallBack(this, SELECT_TEMPLATE_CALLBACK_ACTION_ID);
        lsp.setCloseCallBack(closeCallBack);

        this.getView().showForm(lsp);
    }

    @Override
    protected boolean needChangeParamTypeOnClosedCallBack(String entityKey) {
        // Returning false tells the parent not to change parameter types when a pop-up closes on
        // this form.
        return false;
    }

    /**
     * 文本框一键放大操作标识
     *
     * @return
     */
    @Override
    protected Map<String, String> getFullScreenEditControlMap() {
        // Maps each full-screen button to the prompt field it enlarges, so the parent knows which
        // field to edit.
        Map<String, String> map = new HashMap<>(2);
        map.put(BTN_FULL_SCREEN_SYSTEM, KEY_SYS_PROMPT);
        map.put(BTN_FULL_SCREEN_USER, KEY_USER_PROMPT);
        return map;
    }

    /**
     * 保存当前GPT节点的配置
     *
     * @param flow
     * @param nodeId
     */
    private void clickGPTPrompt(Flow flow, int nodeId) {
        // Writes the form into the node's LLMAction. The mode code decides which fields are saved
        // and which stored values are reset; the display, history and model-parameter settings
        // follow for both modes.
        LLMAction llmAction = (LLMAction) flow.findActionById(nodeId);
        int promptType = (int) this.getModel().getValue(KEY_CUR_TEMPLATE);
        llmAction.setPromptType(promptType);
        if (promptType == PromptTemplateType.CUSTOM_PROMPT.getCode()) {
            // 自定义提示词
            llmAction.setLlm(null);
            DynamicObject serviceInfo = (DynamicObject) this.getModel().getValue(KEY_PROMPTINFO);
            if (serviceInfo != null) {
                llmAction.setLlmPromptId(serviceInfo.getLong("id"));
            }
            // 用户输入助手参数
            String userInputParam = getUserInputParam();
            // A non-blank reference becomes a private string input named "userInputMapper"; a
            // blank one removes any earlier mapper.
            Optional<ParamDefinition> userInputParamOptional = buildMapperDef(userInputParam, "userInputMapper");
            if (userInputParamOptional.isPresent()) {
                llmAction.addParam("DEFAULT_GROUP", userInputParamOptional.get());
            } else {
                llmAction.removeParam("DEFAULT_GROUP", "userInputMapper");
            }
            // 动态仓库
            String dyRepo = (String) this.getModel().getValue(KEY_DY_REPO);
            // The repository reference is handled the same way under the name "repoMapper".
            Optional<ParamDefinition> dyRepoParamOptional = buildMapperDef(dyRepo, "repoMapper");
            if (dyRepoParamOptional.isPresent()) {
                llmAction.addParam("DEFAULT_GROUP", dyRepoParamOptional.get());
            } else {
                llmAction.removeParam("DEFAULT_GROUP", "repoMapper");
            }

        } else {
            // 模板提示词
            llmAction.setLlmPromptId(0);
            llmAction.removeParam("DEFAULT_GROUP", "userInputMapper");
            Object LLMObject = this.getModel().getValue(KEY_LLM);
            if (LLMObject != null) {
                String llm = (String) LLMObject;
                llmAction.setLlm(llm);
            }
            //保存提示词模板
            this.savePromptContent(llmAction);
        }
        // 其他
        boolean showMessage = (boolean) this.getModel().getValue(KEY_SHOWMESSAGE);
        llmAction.setShowMessage(showMessage);
        boolean isStream = (boolean) this.getModel().getValue(KEY_IS_STREAM);
        llmAction.setStream(isStream);

        boolean mergeShow = (boolean) this.getModel().getValue(KEY_MERGE_SHOW);
        llmAction.setMergeLastMessageCard(mergeShow);

        // 上下文信息
        boolean openUserChatHistory = (boolean) this.getModel().getValue(KEY_ENABLE_CHAT_MSG);
        String contextSource = (String) this.getModel().getValue(KEY_CONTEXT_SOURCE);
        BigDecimal userChatHistoryCount = (BigDecimal) this.getModel().getValue(KEY_USER_CHAT_HISTORY_COUNT);
        String sessionVariable = (String) this.getModel().getValue(KEY_CONTEXT_SESSION_VARIABLE);
        // History settings are saved even when disabled, so a disabled configuration keeps its
        // source and count.
        LLMUserChatHistoryConfig llmUserChatHistoryConfig = new LLMUserChatHistoryConfig(openUserChatHistory, contextSource, userChatHistoryCount, sessionVariable);
        llmAction.setLLMUserChatHistory(llmUserChatHistoryConfig);

        // 保存模型参数
        Object modelParamsObj = this.getModel().getValue(KEY_MODEL_PARAMS);
        String modelParamsValue = modelParamsObj != null ? modelParamsObj.toString() : null;
        // An empty model-parameter string is saved as null, so initData leaves the field unset on
        // the next load.
        llmAction.setModelParams(StringUtils.isNotEmpty(modelParamsValue) ? modelParamsValue : null);
    }

    private void saveMultiModelImageUrl(Flow flow, int nodeId) {
        LLMAction llmAction = (LLMAction) flow.findActionById(nodeId);
        // The flag is cleared first and set only on the paths below that keep vision on.
        llmAction.setEnableMultiModel(false);
        Object enableMultiModel = this.getModel().getValue(KEY_ENABLE_MULTIMODAL);
        if (enableMultiModel == null || !(boolean) enableMultiModel) {
            return;
        }

        Object refImageUrl = this.getModel().getValue(KEY_MULTIMODAL_REF_IMG_URL);
        if (refImageUrl == null || StringUtils.isEmpty(refImageUrl.toString())) {
            // 未选择图片URL时仅保留开启状态，不写入引用参数
            llmAction.setEnableMultiModel(true);
            return;
        }
        // 存为数组参数
        NodeParamPath nodeParamPath = ParamPathHelper.parseFullPath(refImageUrl.toString());
        ArrayParamDefinition param = ParamDefinitionBuilder.stringArray("multiModelImageUrl")
                .reference(nodeParamPath).asInput().build();
        param.setHeterogeneousReference(true);

        llmAction.setEnableMultiModel(true);
        Object imageServer = this.getModel().getValue(KEY_MULTIMODAL_REF_IMG_SERVER);
        if (imageServer != null) {
            // The server value must parse as an int; a null value leaves the stored server
            // unchanged.
            llmAction.setMultiModelImageServer(Integer.parseInt(imageServer.toString()));
        }
        llmAction.addParam("DEFAULT_GROUP", param);
    }

    /**
     * 保存提示词配置
     *
     * @param llmAction
     */
    private void savePromptContent(LLMAction llmAction) {
        // Reads the editors' tag field keys from the controls rather than hard-coding "_tag"
        // names, the same way initData writes them.
        LargeTextOtherEdit sysLargeTextEdit = this.getView().getControl(KEY_SYS_PROMPT);
        String sysTagFieldKey = sysLargeTextEdit.getTagFieldKey();

        LargeTextOtherEdit userLargeTextEdit = this.getView().getControl(KEY_USER_PROMPT);
        String userTagFieldKey = userLargeTextEdit.getTagFieldKey();

        String userPrompt = (String) this.getModel().getValue(userTagFieldKey);
        String sysPrompt = (String) this.getModel().getValue(sysTagFieldKey);

        PromptTemplateContent promptTemplateContent = new PromptTemplateContent();
        promptTemplateContent.setUserPrompt(userPrompt);
        promptTemplateContent.setSysPrompt(sysPrompt);
        llmAction.setPromptTemplateContent(promptTemplateContent);
    }

    private void fillInputAndOutput() {
        // Both entries are emptied first, so the result reflects only the selected prompt record;
        // with no record they stay empty.
        this.getModel().deleteEntryData(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
        this.getModel().deleteEntryData(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey());
        DynamicObject serviceInfo = (DynamicObject) this.getModel().getValue(KEY_PROMPTINFO);
        if (serviceInfo != null) {
            Flow flow = getFlow();
            DynamicObjectCollection preRows = serviceInfo.getDynamicObjectCollection(KEY_ENTRYENTITY_VARCONFIG);
            if (preRows != null && !preRows.isEmpty()) {
                List<ParamDefinition> inputParamDefinitions = new ArrayList<>(preRows.size());
                for (int i = 0; i < preRows.size(); i++) {
                    DynamicObject row = preRows.get(i);
                    // 添加变量
                    String name = row.getString("var");
                    // 过滤掉系统参数system_lang
                    if ("system_lang".equals(name)) {
                        continue;
                    }
                    String type = row.getString("var_type");
                    ParamType paramType = VarParamConverter.convertStringToParamType(type);
                    // Non-basic types are downgraded to STRING; inputs are private and outputs
                    // public, so only outputs are visible to later nodes.
                    if (!paramType.isBasic()) {
                        // 非基础类型统一改为字符串类型
                        paramType = ParamType.STRING;
                    }
                    BasicParamDefinition basicParamDefinition = new BasicParamDefinition(name, paramType);
                    basicParamDefinition.setDirection(ParamDirection.INPUT);
                    basicParamDefinition.setVisibility(ParamVisibility.PRIVATE);
                    basicParamDefinition.setDescription(row.getString("var_name"));
                    inputParamDefinitions.add(basicParamDefinition);

                    // 设置为不可编辑
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{PARAM_TREE_INPUT_CONFIG.getTypeKey(),
                            PARAM_TREE_INPUT_CONFIG.getNameKey()});

                }
                // 加载树结构节点
                ParamTreeLoader.create(PARAM_TREE_INPUT_CONFIG, this.getView(), this.getModel())
                        .loadTreeData(flow, inputParamDefinitions);
            }

            DynamicObjectCollection outRows = serviceInfo.getDynamicObjectCollection(KEY_ENTRYENTITY_OUTVARCONFIG);
            if (outRows != null && !outRows.isEmpty()) {
                List<ParamDefinition> outputParamDefinitions = new ArrayList<>(outRows.size());
                for (int i = 0; i < outRows.size(); i++) {
                    DynamicObject row = outRows.get(i);
                    // 添加变量
                    String name = row.getString("out_var");
                    String type = row.getString("out_var_type");
                    ParamType paramType = VarParamConverter.convertStringToParamType(type);
                    if (!paramType.isBasic()) {
                        // 非基础类型统一改为字符串类型
                        paramType = ParamType.STRING;
                    }
                    BasicParamDefinition basicParamDefinition = new BasicParamDefinition(name, paramType);
                    basicParamDefinition.setDirection(ParamDirection.OUTPUT);
                    basicParamDefinition.setVisibility(ParamVisibility.PUBLIC);
                    basicParamDefinition.setDescription(row.getString("out_var_name"));
                    outputParamDefinitions.add(basicParamDefinition);
                    // 设置为不可编辑
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{PARAM_TREE_OUTPUT_CONFIG.getTypeKey(),
                            PARAM_TREE_OUTPUT_CONFIG.getNameKey()});

                }
                ParamTreeLoader.create(PARAM_TREE_OUTPUT_CONFIG, this.getView(), this.getModel())
                        .loadTreeData(flow, outputParamDefinitions);
            }
        }
    }

    /**
     * 根据 nodeId#paramPath 格式的引用构建映射参数
     *
     * @param sourceParam
     * @return
     */
    private Optional<ParamDefinition> buildMapperDef(String sourceParam, String newParamName) {
        if (StringUtils.isNotBlank(sourceParam)) {
            // Expects at least one "#". For example, "12#answer" becomes the path "12.answer",
            // while "12#12.answer" is kept as is; the result is a private string input referencing
            // that path.
            String[] arr = sourceParam.split(SEPERATOR);
            String nodeId = arr[0];
            String param = arr[1];
            // 参数路径不以nodeId开头时，补上nodeId作为前缀
            if (!param.startsWith(nodeId)) {
                param = nodeId + "." + param;
            }
            BasicParamDefinition paramDefinition = ParamDefinitionBuilder.string(newParamName)
                    .reference(ParamPathHelper.parseFullPath(param)).makePrivate().asInput().build();
            return Optional.of(paramDefinition);
        }
        return Optional.empty();
    }

    private void showRefParamTreeView(String callback, List<String> onlyParamTypeList) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(KEY_ENTITY_TREEVIEW);
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        fsp.setOpenStyle(openStyle);
        // 传递初始化参数
        RefrenceDataConfig refrenceDataConfig = new RefrenceDataConfig();
        refrenceDataConfig.setOnlySelectTopNode(false);
        if (CollectionUtils.isNotEmpty(onlyParamTypeList)) {
            refrenceDataConfig.setOnlyParamTypeList(onlyParamTypeList);
        }

        fsp.setCustomParam(RefrenceDataConfig.class.getSimpleName(), refrenceDataConfig.toJSONString());
        fsp.setCustomParam("nodeId", getNodeId());

        fsp.setCloseCallBack(new CloseCallBack(this, callback));
        fsp.setCaption(ResManager.loadKDString("选择来源参数", "ParamTreeRefSelector_15173722", "ai-gai-plugin"));
        this.getView().showForm(fsp);
    }

    private boolean isPromptInfoEmpty() {
        // "Empty" depends on the mode. Saved-prompt mode needs no record, user input or
        // repository. Template mode needs no model, prompt text, tag text, input rows or output
        // rows.
        Object promptType = this.getModel().getValue(KEY_CUR_TEMPLATE);
        if (PromptTemplateType.CUSTOM_PROMPT.getCode().equals(promptType)) {
            Object prompt = getModel().getValue(KEY_PROMPTINFO);
            Object userInput = getModel().getValue(KEY_USERINPUT_PARAM_NAME);
            Object dyRepo = getModel().getValue(KEY_DY_REPO);
            return prompt == null && StringUtils.isBlank(userInput) && StringUtils.isBlank(dyRepo);
        }
        Object llmModel = this.getModel().getValue(KEY_LLM);
        Object sysPrompt = this.getModel().getValue(KEY_SYS_PROMPT);
        Object userPrompt = this.getModel().getValue(KEY_USER_PROMPT);
        Object sysPromptTag = this.getModel().getValue(KEY_SYS_PROMPT_TAG);
        Object userPromptTag = this.getModel().getValue(KEY_USER_PROMPT_TAG);
        DynamicObjectCollection inputParams = this.getModel().getEntryEntity(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
        DynamicObjectCollection outputParams = this.getModel().getEntryEntity(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey());
        return StringUtils.isBlank(llmModel) && StringUtils.isBlank(sysPrompt) &&
                StringUtils.isBlank(sysPromptTag) && StringUtils.isBlank(userPrompt) &&
                StringUtils.isBlank(userPromptTag) && kd.bos.util.CollectionUtils.isEmpty(inputParams) &&
                kd.bos.util.CollectionUtils.isEmpty(outputParams);
    }

    private void clearPromptInfo(String promptType) {
        // "prompt" clears the template-mode fields; any other non-blank value clears the
        // saved-prompt fields, so the argument names the mode being kept.
        if (StringUtils.isBlank(promptType)) {
            return;
        }
        if (PROMPT_TYPE_PROMPT.equals(promptType)) {
            this.getModel().setValue(KEY_LLM, "");
            this.getModel().setValue(KEY_SYS_PROMPT, "");
            this.getModel().setValue(KEY_SYS_PROMPT_TAG, "");
            this.getModel().setValue(KEY_USER_PROMPT, "");
            this.getModel().setValue(KEY_USER_PROMPT_TAG, "");
        } else {
            this.getModel().setValue(KEY_PROMPTINFO, null);
            this.getModel().setValue(KEY_USERINPUT_PARAM_NAME, "");
            this.getModel().setValue(KEY_DY_REPO, "");
        }
    }

    private String getUserInputParam() {
        // Normalizes the stored reference. For example, "system#user_input" gives
        // "0#0.system.user_input", "5#answer" gives "5#5.answer", and "5#5.answer" is returned
        // unchanged. A value without "#" uses itself as both node id and path.
        String userInputParam = (String) this.getModel().getValue(KEY_USERINPUT_PARAM);
        String[] userInputParamSplit = userInputParam.split(SEPERATOR);
        // 引用参数nodeid
        String nodeId = userInputParamSplit[0];
        // 引用参数名
        String paramPath;
        if (userInputParamSplit.length > 1) {
            paramPath = userInputParamSplit[1];
        } else {
            paramPath = userInputParamSplit[0];
        }
        // 系统参数统一挂在0号节点下
        if (userInputParam.startsWith("system")) {
            return "0#0." + nodeId + "." + paramPath;
        }
        // 构建参数path
        if (!paramPath.startsWith(nodeId)) {
            return nodeId + "#" + nodeId + "." + paramPath;
        }
        return userInputParam;
    }

    private NodeParamPath convertNodeParam(NodeParamPath nodeParam) {
        // A "system" node id is rebased under node 0 ("system.x" becomes "0.system.x"); a path
        // missing its node-id prefix gets one, as in "answer" on node 5 becoming "5.answer".
        String nodeId = nodeParam.getNodeId();
        if ("system".equals(nodeId)) {
            return ParamPathHelper.parseFullPath("0." + nodeParam.getFullPath());
        }
        String fullPath = nodeParam.getFullPath();
        if (!fullPath.startsWith(nodeId)) {
            return ParamPathHelper.parseFullPath(nodeId + "." + fullPath);
        }
        return nodeParam;
    }


    /**
     * 全屏模式下，将全屏编辑框的内容同步回用户当前编辑的提示词字段
     */
    private void syncFullScreenTextToPrompt() {
        // Only applies while the parent's "tabap" tab shows "tabfullscreen" and a field is being
        // edited; the text then goes to that field's "_tag" companion, such as "sys_prompt_tag".
        IFormView parentView = this.getView().getParentView();
        Tab tab = parentView.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        if (!"tabfullscreen".equals(currentTab)) {
            //不属于全屏模式
            return;
        }
        Object content = parentView.getModel().getValue(KEY_FULL_SCREEN_TEXT_TAG);
        String editingFieldKey = this.getView().getPageCache().get("editingFieldKey");
        if (StringUtils.isBlank(editingFieldKey)) {
            return;
        }
        //设置用户当前编辑的字段(SYS or USER prompt)的值, 其中xx_tag字段为提示词编辑器使用
        this.getModel().setValue(editingFieldKey + "_tag", content);
    }

    private void initCustomPromptOutputParam() {
        // Loads a single string output named "prompt_output" and refreshes the output entry.
        BasicParamDefinition defaultParam = ParamDefinitionBuilder.string("prompt_output")
                .description(ResManager.loadKDString("默认输出", "", "ai-gai-plugin"))
                .build();
        ParamTreeLoader.create(PARAM_TREE_OUTPUT_CONFIG, this.getView(), this.getModel())
                .loadTreeData(getFlow(), Collections.singletonList(defaultParam));
        this.getView().updateView(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey());
    }

    private void initPromptUserInput() {
        Flow flow = this.getFlow();
        // Points the user input at the start node's "system.user_input". The display text is built
        // from the path after "#" of the normalized reference.
        String referencePath = RefrenceParam.getParamValue(flow.getStart().getId(), "system.user_input");
        getModel().setValue(KEY_USERINPUT_PARAM, referencePath);
        String[] split = getUserInputParam().split(SEPERATOR);
        String paramPath;
        // 引用参数名
        if (split.length > 1) {
            paramPath = split[1];
        } else {
            paramPath = split[0];
        }
        String displayParam = VarParamConverter.generateNodeParamDisplay(flow, ParamPathHelper.parseFullPath(paramPath));
        getModel().setValue(KEY_USERINPUT_PARAM_NAME, displayParam);
    }

    private void setPromptAfterInsertTpl(String templatePrompt) {
        // A blank template changes nothing. Otherwise it is appended after a blank line, so "A"
        // plus "B" becomes "A\n\nB", and the result always goes to the system prompt's tag field.
        if (StringUtils.isBlank(templatePrompt)) {
            return;
        }

        String result = templatePrompt;
        String editingFieldKey = this.getView().getPageCache().get("editingFieldKey");

        String currentPrompt = "";
        // While the system prompt is edited full screen, the current text comes from the parent's
        // full-screen field, which holds the latest edits.
        if (KEY_SYS_PROMPT.equals(editingFieldKey)) {
            IFormView parentView = this.getView().getParentView();
            currentPrompt = (String) parentView.getModel().getValue(KEY_FULL_SCREEN_TEXT_TAG);
        } else {
            currentPrompt = (String) this.getModel().getValue(KEY_SYS_PROMPT_TAG);
        }

        if (StringUtils.isNotBlank(currentPrompt)) {
            result = currentPrompt + "\n\n" + templatePrompt;
        }
        this.getModel().setValue(KEY_SYS_PROMPT_TAG, result);
    }

    private void setInputParamAfterInsertTpl(DynamicObjectCollection tplInputParams) {
        if (tplInputParams == null || tplInputParams.isEmpty()) {
            return;
        }
        String entryKey = PARAM_TREE_INPUT_CONFIG.getEntryEntityKey();
        DynamicObjectCollection existParams = this.getModel().getEntryEntity(entryKey);
        // Names already in the entry are skipped, so inserting a template twice adds no duplicate
        // rows; rows are written inside beginInit/endInit so no change events fire.
        List<String> existParamNames = existParams.stream().map(v -> v.getString(PARAM_TREE_INPUT_CONFIG.getNameKey())).collect(Collectors.toList());

        this.getModel().beginInit();
        try {
            for (DynamicObject varDO : tplInputParams) {
                String varName = varDO.getString("var");
                if (kd.bos.util.CollectionUtils.isNotEmpty(existParams) && existParamNames.contains(varName)) {
                    continue;
                }
                int rowIndex = this.getModel().createNewEntryRow(entryKey);
                String varDesc = varDO.getString("var_name");
                String varType = varDO.getString("var_type");
                this.getModel().setValue(PARAM_TREE_INPUT_CONFIG.getNameKey(), varName, rowIndex);
                this.getModel().setValue(PARAM_TREE_INPUT_CONFIG.getDescKey(), varDesc, rowIndex);
                this.getModel().setValue(PARAM_TREE_INPUT_CONFIG.getTypeKey(), varType, rowIndex);
            }
        } finally {
            this.getModel().endInit();
        }
    }

    private void setOutputParamAfterInsertTpl(DynamicObjectCollection tplOutputParams) {
        if (tplOutputParams == null || tplOutputParams.isEmpty()) {
            return;
        }

        String entryKey = PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey();
        DynamicObjectCollection existParams = this.getModel().getEntryEntity(entryKey);
        // Works like the input version, but reads the template's "out_var" columns into the output
        // entry.
        List<String> existParamNames = existParams.stream().map(v -> v.getString(PARAM_TREE_OUTPUT_CONFIG.getNameKey())).collect(Collectors.toList());

        this.getModel().beginInit();
        try {
            for (DynamicObject varDO : tplOutputParams) {
                String varName = varDO.getString("out_var");
                if (kd.bos.util.CollectionUtils.isNotEmpty(existParams) && existParamNames.contains(varName)) {
                    continue;
                }
                int rowIndex = this.getModel().createNewEntryRow(entryKey);
                String varDesc = varDO.getString("out_var_name");
                String varType = varDO.getString("out_var_type");
                this.getModel().setValue(PARAM_TREE_OUTPUT_CONFIG.getNameKey(), varName, rowIndex);
                this.getModel().setValue(PARAM_TREE_OUTPUT_CONFIG.getDescKey(), varDesc, rowIndex);
                this.getModel().setValue(PARAM_TREE_OUTPUT_CONFIG.getTypeKey(), varType, rowIndex);
            }
        } finally {
            this.getModel().endInit();
        }
    }

    private void setUserChatHistoryInfo(int promptType, long prompt, LLMAction llmAction) {
        // 先根据已保存的字段进行数据的填充
        if (llmAction.getLLMUserChatHistory() != null) {
            boolean openUserChatHistory = llmAction.getLLMUserChatHistory().getOpenUserChatHistory();
            String contextSource = llmAction.getLLMUserChatHistory().getContextSource().getCode();
            BigDecimal userChatHistoryCount = llmAction.getLLMUserChatHistory().getUserChatHistoryCount();
            String sessionVariableName = llmAction.getLLMUserChatHistory().getSessionVariableName();
            this.getModel().setValue(KEY_ENABLE_CHAT_MSG, openUserChatHistory);
            if (StringUtils.isNotEmpty(contextSource)) {
                this.getModel().setValue(KEY_CONTEXT_SOURCE, contextSource);
            }
            this.getModel().setValue(KEY_USER_CHAT_HISTORY_COUNT, userChatHistoryCount);
            this.getModel().setValue(KEY_CONTEXT_SESSION_VARIABLE, sessionVariableName);
        } else {
            // 根据提示词的类型进行初始化填充
            if (promptType == PromptTemplateType.TEMPLATE_PROMPT.getCode()) {
                // 模板提示词 - 默认填充设置
                this.setUserChatHistoryDefaultInfo();
            } else if (promptType == PromptTemplateType.CUSTOM_PROMPT.getCode()) {
                // 自定义提示词 - 根据id从中读取数据
                Prompt promptById = PromptService.getById(prompt);
                // 自定义提示词上下文有值
                if (promptById != null && promptById.getRemembercount() > 0) {
                    this.getModel().setValue(KEY_ENABLE_CHAT_MSG, true);
                    this.getModel().setValue(KEY_CONTEXT_SOURCE, LLMContextSource.process_history.getCode());
                    this.getModel().setValue(KEY_USER_CHAT_HISTORY_COUNT, promptById.getRemembercount());
                } else {
                    this.setUserChatHistoryDefaultInfo();
                }
            }
        }
    }

    private void setUserChatHistoryDefaultInfo() {
        // Default history: disabled, source node_history, count 3.
        this.getModel().setValue(KEY_ENABLE_CHAT_MSG, false);
        this.getModel().setValue(KEY_CONTEXT_SOURCE, LLMContextSource.node_history.getCode());
        this.getModel().setValue(KEY_USER_CHAT_HISTORY_COUNT, 3);
    }

    public static class ShowLLMCloseCallBack implements ICloseCallBack {

        /**
         * This method to call when dialog return.
         *
         * @param evt event of window return.
         */
        @Override
        public void closedCallBack(ClosedCallBackEvent evt) {
            // The action id is used as a page id to find a view in the session. The closed event
            // is replayed to that view's plugins as a template selection, and the view's pending
            // actions are sent through the controller.
            String pageId = evt.getActionId();
            IFormView view = SessionManager.getCurrent().getView(pageId);
            FormViewPluginProxy service = view.getService(FormViewPluginProxy.class);
            service.fireClosedCallBack(new CloseCallBack(LLMFlowConfigPlugin.class.getName(),
                    SELECT_TEMPLATE_CALLBACK_ACTION_ID), evt.getReturnData());
            FormController controller = (FormController) evt.getSource();
            // 手动触发视图刷新
            controller.getView().sendFormAction(view);
        }
    }

    private void refreshParam(DynamicObject promptInfo, ParamTreeConfig config, String varEntryKey, String varNameKey,
                              String varTypeKey, String varDescKey) {
        // Makes an entry match the prompt record: rows whose names the record lacks are deleted
        // and missing names are appended, while rows that match keep their bindings. A null record
        // does nothing; an empty one deletes every row.
        if (promptInfo == null) {
            return;
        }
        // 首先刷新下输入参数，以提示词配置为准
        DynamicObjectCollection varConfigs = promptInfo.getDynamicObjectCollection(varEntryKey);
        Map<String, DynamicObject> varNameConfigMap;
        if (varConfigs == null || varConfigs.isEmpty()) {
            // 提示词下没有配置则默认移除所有输入参数
            varNameConfigMap = new HashMap<>();
        } else {
            // Keyed by variable name; two config rows with the same name make Collectors.toMap
            // throw IllegalStateException.
            varNameConfigMap = varConfigs.stream().collect(Collectors.toMap(
                    row -> row.getString(varNameKey), row -> row));
        }
        // 收集提示词配置下不存在的参数，记录待删除的参数行索引
        DynamicObjectCollection params = this.getModel().getEntryEntity(config.getEntryEntityKey());
        Set<String> existParamNames = new HashSet<>(16);
        List<Integer> deleteEntryRows = new ArrayList<>(10);
        if (params != null && !params.isEmpty()) {
            params.forEach(row -> {
                String name = row.getString(config.getNameKey());
                existParamNames.add(name);
                if (!varNameConfigMap.containsKey(name)) {
                    // 记录待删除的参数下标，entry row从1开始
                    deleteEntryRows.add(row.getInt("seq") - 1);
                }
            });
        }
        // 清除提示词不存在的参数
        if (!deleteEntryRows.isEmpty()) {
            this.getModel().deleteEntryRows(config.getEntryEntityKey(),
                    deleteEntryRows.stream().mapToInt(Integer::intValue).toArray());
        }
        // 检查是否有需要新增的输入参数
        for (Map.Entry<String, DynamicObject> entry : varNameConfigMap.entrySet()) {
            String varName = entry.getKey();
            if (existParamNames.contains(varName) || "system_lang".equals(varName)) {
                continue;
            }
            DynamicObject varConfig = entry.getValue();
            ParamType paramType = VarParamConverter.convertStringToParamType(varConfig.getString(varTypeKey));
            if (!paramType.isBasic()) {
                paramType = ParamType.STRING;
            }
            String paramName = varConfig.getString(varNameKey);
            // A blank variable name is skipped because inserting it would fail.
            if (StringUtils.isBlank(paramName)) {
                // 变量名称不能为空值, 否则参数插入失败
                continue;
            }
            int index = this.getModel().createNewEntryRow(config.getEntryEntityKey());
            this.getModel().setValue(config.getNameKey(), paramName, index);
            this.getModel().setValue(config.getTypeKey(), paramType.getDesc(), index);
            this.getModel().setValue(config.getDescKey(), varConfig.getString(varDescKey), index);
        }
    }

    private void setCustomPromptDefaultParams() {
        // Adds the default input only in template mode, with the switch on "custom" and no input
        // rows yet. The "userInput" parameter references "0.system.user_input", and
        // "{{userInput}}" fills the user prompt when both of its fields are blank.
        Object curTemplate = this.getModel().getValue(KEY_CUR_TEMPLATE);
        if (PromptTemplateType.CUSTOM_PROMPT.getCode().equals(curTemplate)) {
            return;
        }
        Object promptType = this.getModel().getValue(KEY_PROMPT_TYPE);
        if (!PROMPT_TYPE_CUSTOM.equals(promptType)) {
            return;
        }
        DynamicObjectCollection inputParams = this.getModel().getEntryEntity(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
        if (inputParams != null && !inputParams.isEmpty()) {
            return;
        }
        BasicParamDefinition userInput = ParamDefinitionBuilder.string("userInput")
                .asInput().reference("0.system.user_input").build();
        ParamTreeLoader.create(PARAM_TREE_INPUT_CONFIG, this.getView(), this.getModel())
                .loadTreeData(getFlow(), Collections.singletonList(userInput));
        String userPrompt = (String) this.getModel().getValue(KEY_USER_PROMPT);
        String userPromptTag = (String) this.getModel().getValue(KEY_USER_PROMPT_TAG);
        if (StringUtils.isBlank(userPrompt) && StringUtils.isBlank(userPromptTag)) {
            this.getModel().setValue(KEY_USER_PROMPT, "{{userInput}}");
            this.getModel().setValue(KEY_USER_PROMPT_TAG, "{{userInput}}");
        }
    }
}
