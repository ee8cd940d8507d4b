/*
 * Backs the settings form of a knowledge-base reply node in a flow editor. initData loads the
 * node's RepoReplyConfig, or default prompts, plus default input and output parameter trees into
 * the form model, and afterBindData and propertyChanged then show or hide dependent fields. On
 * save, check validates the form before saveDataToFlow rebuilds a fresh RepoReplyConfig from the
 * model and writes it, with the model-parameter string, back onto the action. Model parameters are
 * edited in a modal form opened by the button click; closedCallBack copies its result into the
 * modelparams field, which both initData and the save path read.
 */
package kd.ai.gai.plugin.flow.config.node;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.ActionBaseInfo;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.flow.RepoReplyConfig;
import kd.ai.gai.core.enuz.LLMTaskType;
import kd.ai.gai.core.enuz.process.LLMContextSource;
import kd.ai.gai.core.flow.SessionVariableHelper;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.config.param.ParamTreeLoader;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.LargeTextOtherEdit;
import kd.bos.util.CollectionUtils;

/**
 * 知识库回复节点配置
 */
public class RepoReplyFlowConfigPlugin extends AbstractFlowConfigPlugin<RepoReplyAction> {

    /**
     * Tab and toolbar keys for choosing a repository; the radio group switches the tab between its
     * "select" and "dynamic" pages.
     */
    private static final String KEY_TAB_REPO = "tabrepo";
    private static final String KEY_TAB_PAGE_SELECT = "tabpageselect";
    private static final String KEY_TAB_PAGE_DYNAMIC = "tabpagedynamic";
    private static final String KEY_TOOL_BAR_SELECT_REPO = "advcontoolbarselectrepo";
    private static final String KEY_RADIOGROUP_REPO = "radiogrouprepo";
    /**
     * Field keys of the form model; USER_PROMPT and KEY_USER_PROMPT share one value, as do
     * SYS_PROMPT and KEY_SYS_PROMPT.
     */
    private final static String LLM = "llm";
    private final static String USER_PROMPT = "user_prompt";
    private final static String SYS_PROMPT = "sys_prompt";
    private final static String REFERENCE = "reference";
    private final static String SHOW_MESSAGE = "showmessage";
    private final static String ENABLE_CHAT_MSG = "enable_chat_msg";
    private final static String REMEMBER_COUNT = "remember_count";
    private final static String KEY_CONTEXT_SOURCE = "context_source";
    private final static String KEY_CONTEXT_SESSION_VARIABLE = "context_session_variable";
    /**
     * Full-screen buttons, paired with the prompt fields they enlarge in
     * getFullScreenEditControlMap.
     */
    private final static String BTN_FULL_SCREEN_SYSTEM = "systemfullscreen";
    private final static String BTN_FULL_SCREEN_USER = "userfullscreen";
    private static final String KEY_USER_PROMPT = "user_prompt";
    private static final String KEY_SYS_PROMPT = "sys_prompt";
    private static final String BTN_MODEL_PARAMS = "btn_model_params";
    /**
     * Action id that links the modal opened in showModelParamForm to the branch in closedCallBack
     * that stores its result.
     */
    private static final String MODEL_PARAMS_CALLBACK_ACTION_ID = "model_params_callback";
    private static final String GAI_FLOW_MODEL_PARAM_FORM_ID = "gai_flow_model_param";
    /**
     * Holds the model-parameter string that the modal edits and clickRepoReply saves onto the
     * action.
     */
    private static final String KEY_MODEL_PARAMS = "modelparams";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // The parent's registration runs first; the model-parameter button is added so click
        // receives its events.
        addClickListeners(new String[]{BTN_MODEL_PARAMS});
    }

    @Override
    protected void setComboItem() {
        super.setComboItem();
        // The flow id is passed with the PROCESS task type to build the LLM choices for this flow.
        String id = String.valueOf(getFlow().getId());
        List<ComboItem> comboItems = GaiFieldTypeInitUtils.createLlmComboItem(LLMTaskType.PROCESS.getId(), id, true);
        ComboEdit llmComboEdit = getView().getControl(LLM);
        llmComboEdit.setComboItems(comboItems);
    }

    @Override
    protected List<ComboItem> getParamTypeComboItem(final String entryEntityKey) {
        // Input parameters of this node can only be strings; every other entry entity keeps the
        // parent's choices.
        if (PARAM_TREE_INPUT_CONFIG.getEntryEntityKey().equals(entryEntityKey)) {
            return GaiFieldTypeInitUtils.createParamTypeComboItem(new ParamType[]{ParamType.STRING});
        }
        return super.getParamTypeComboItem(entryEntityKey);
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        //隐藏校验必填框
        this.getView().setVisible(Boolean.FALSE, new String[]{"input_mustinput"});
        // 获取当前流程
        Flow flow = getFlow();
        Node node = getAction(flow);
        int blockNodeId = node.getBlockNodeId();
        // A block node id of -1 means the node sits in no block. Inside a ParallelAction the
        // show-message flag is forced off and hidden; setDataChanged(false) keeps this
        // programmatic change from marking the form dirty, and updateCache stores the new value.
        if (blockNodeId != -1) {
            Node parentNode = flow.findNodeById(blockNodeId);
            if (parentNode instanceof ParallelAction) {
                this.getModel().setValue(SHOW_MESSAGE, false);
                this.getView().setVisible(Boolean.FALSE, SHOW_MESSAGE);
                this.getModel().setDataChanged(false);
                this.getModel().updateCache();
            }
        }
        //根据开启支持多轮对话的值，显示隐藏后面两个字段
        boolean enableChatMsg = (boolean) this.getModel().getValue(ENABLE_CHAT_MSG);
        this.getView().setVisible(enableChatMsg, new String[]{REMEMBER_COUNT, KEY_CONTEXT_SOURCE});
        // The session-variable field starts hidden and is shown only when multi-turn chat is on
        // and the context source is session_variable_history.
        this.getView().setVisible(false, new String[]{KEY_CONTEXT_SESSION_VARIABLE});
        SessionVariableHelper.initContextSessionVariableComboItems(getView(), getFlow(), KEY_CONTEXT_SESSION_VARIABLE);
        if (enableChatMsg) {
            Object contextSource = this.getModel().getValue(KEY_CONTEXT_SOURCE);
            if (contextSource.equals(LLMContextSource.session_variable_history.getCode())) {
                this.getView().setVisible(true, new String[]{KEY_CONTEXT_SESSION_VARIABLE});
            }
        }

        // 预置流程 业务参数不允许修改
        Boolean ispreset = (Boolean) this.getGaiProcessView().getModel().getValue("ispreset");
        // For a preset flow only the LLM stays editable; prompts, reference, show-message and the
        // advconap container are disabled.
        if (ispreset) {
            this.getView().setEnable(Boolean.TRUE, new String[]{LLM});
            this.getView().setEnable(Boolean.FALSE, new String[]{"advconap", SYS_PROMPT, USER_PROMPT, REFERENCE, SHOW_MESSAGE});
        }
    }

    @Override
    public void afterAddRow(final AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Only the first added row is used; its type is set to STRING's description, matching the
        // STRING-only type combo for inputs.
        int rowIndex = e.getRowDataEntities()[0].getRowIndex();
        this.getModel().setValue(PARAM_TREE_INPUT_CONFIG.getTypeKey(), ParamType.STRING.getDesc(), rowIndex);
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        // Only delegates to the parent.
        super.afterDoOperation(args);
    }

    @Override
    public void initData() {
        super.initData();

        //获取用户提示词和系统提示词的标签字段
        LargeTextOtherEdit sysLargeTextEdit = getView().getControl(SYS_PROMPT);
        // Prompt text is stored under each control's tag field key rather than the control key;
        // clickRepoReply reads the tag keys first and falls back to the control keys.
        String sysTagFieldKey = sysLargeTextEdit.getTagFieldKey();
        LargeTextOtherEdit userLargeTextEdit = getView().getControl(USER_PROMPT);
        String userTagFieldKey = userLargeTextEdit.getTagFieldKey();

        // 获取当前流程
        Flow flow = getFlow();
        // 获取当前知识库action
        RepoReplyAction repoReplyAction = getAction(flow);
        //获取属性
        RepoReplyConfig repoReplyConfig = repoReplyAction.getRepoReplyConfig();
        // 设置默认值
        if (repoReplyConfig != null) {
            this.getModel().setValue(LLM, repoReplyConfig.getLlm());
            this.getModel().setValue(sysTagFieldKey, repoReplyConfig.getSysPrompt());
            this.getModel().setValue(userTagFieldKey, repoReplyConfig.getUserPrompt());
            this.getModel().setValue(REFERENCE, repoReplyConfig.isReference());
            this.getModel().setValue(SHOW_MESSAGE, repoReplyConfig.isShowMessage());
            this.getModel().setValue(ENABLE_CHAT_MSG, repoReplyConfig.isEnableChatMsg());
            this.getModel().setValue(REMEMBER_COUNT, repoReplyConfig.getRememberCount());
            // A missing context source is set on the config before loading: process_history when
            // multi-turn chat is on, otherwise node_history.
            if (repoReplyConfig.getContextSource() == null) {
                if (repoReplyConfig.isEnableChatMsg()) {
                    repoReplyConfig.setContextSource(LLMContextSource.process_history.getCode());
                } else {
                    repoReplyConfig.setContextSource(LLMContextSource.node_history.getCode());
                }
            }

            this.getModel().setValue(KEY_CONTEXT_SOURCE, repoReplyConfig.getContextSource());
            this.getModel().setValue(KEY_CONTEXT_SESSION_VARIABLE, repoReplyConfig.getSessionVariableName());
        } else {
            // Default prompts come from localized resources, but any language tag other than
            // zh-CN, for example en-US, replaces them with the English literal. The {{question}}
            // and {{retrievalContent}} placeholders match the input parameter names created below.
            String sysTagValue = ResManager.loadKDString("#你是一个知识问答助手，请严格依据提供的知识，准确、简洁地回答用户问题，请不要编造幻想。如果你无法从提供的知识中得出答案，请回复“不知道”。", "GaiProcessRepoReplySetPlugin_1", "ai-gai-plugin");
            if (!RequestContext.get().getLang().getLangTag().equals("zh-CN")) {
                sysTagValue = "#You are a knowledge question answering assistant. Please strictly follow the knowledge provided to answer user questions accurately and concisely. Please do not make up fantasies. If you cannot get the answer from the knowledge provided, please reply \"I don't know\".";
            }
            this.getModel().setValue(sysTagFieldKey, sysTagValue);
            String userTagValue = ResManager.loadKDString("#这是用户的提问: {{question}} #这是和用户提问最相关的的知识: {{retrievalContent}}", "RepoReplyFlowConfigPlugin_3", "ai-gai-plugin");
            if (!RequestContext.get().getLang().getLangTag().equals("zh-CN")) {
                userTagValue = "#This is the user's question: {{question}} #This is the knowledge most relevant to the user's question: {{retrievalContent}}";
            }
            this.getModel().setValue(userTagFieldKey, userTagValue);
        }

        // The field is set only when the action holds a non-empty string, so an empty value leaves
        // the form's default.
        String modelParams = repoReplyAction.getModelParams();
        if (StringUtils.isNotEmpty(modelParams)) {
            this.getModel().setValue(KEY_MODEL_PARAMS, modelParams);
        }

        // 根据开启支持多轮对话的值，显示隐藏后面字段
        this.getView().setVisible((Boolean) this.getModel().getValue(ENABLE_CHAT_MSG), new String[]{REMEMBER_COUNT, KEY_CONTEXT_SOURCE});

        //初始化知识库查询参数
        List<ParamDefinition> inputParams = repoReplyAction.getParamByGroup(repoReplyAction.getInputParamGroup());
        // Defaults are loaded only when the action has no input parameters: the private string
        // inputs question and retrievalContent that the default user prompt refers to.
        if (CollectionUtils.isEmpty(inputParams)) {
            final BasicParamDefinition queryParamDefinition = ParamDefinitionBuilder.string("question")
                    .asInput()
                    .makePrivate()
                    .description(ResManager.loadKDString("用户的提问", "RepoReplyFlowConfigPlugin_0", "ai-gai-plugin"))
                    .build();
            final BasicParamDefinition ragParamDefinition = ParamDefinitionBuilder.string("retrievalContent")
                    .asInput()
                    .makePrivate()
                    .description(ResManager.loadKDString("召回内容", "RepoReplyFlowConfigPlugin_1", "ai-gai-plugin"))
                    .build();
            ParamTreeLoader.create(PARAM_TREE_INPUT_CONFIG, this.getView(), this.getModel())
                    .loadTreeData(flow, Arrays.asList(queryParamDefinition, ragParamDefinition));
        }
        List<ParamDefinition> outputParams = repoReplyAction.getParamByGroup(repoReplyAction.getOutputParamGroup());
        // With no output parameters, one private string named answer is loaded, built with the
        // same asInput/makePrivate chain as the inputs.
        if (CollectionUtils.isEmpty(outputParams)) {
            final BasicParamDefinition answerParamDefinition = ParamDefinitionBuilder.string("answer")
                    .asInput()
                    .makePrivate()
                    .build();
            ParamTreeLoader.create(PARAM_TREE_OUTPUT_CONFIG, this.getView(), this.getModel())
                    .loadTreeData(flow, Collections.singletonList(answerParamDefinition));
        }
    }

    /**
     * 属性变更事件
     *
     * @param e 属性变更参数
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is read.
        ChangeData data = e.getChangeSet()[0];
        Object newValue = data.getNewValue();
        if (LLM.equals(propertyName)) {
            // An LLM change rebuilds the node info, sets the model's display name and pushes it to
            // the canvas; a null value becomes "", which getLlmServiceName maps to "".
            ActionBaseInfo actionBaseInfo = buildParamStructureInfo();
            if (actionBaseInfo != null) {
                String llmCode = newValue != null ? newValue.toString() : "";
                actionBaseInfo.setLlmPromptLLM(getLlmServiceName(llmCode));
                sendNodeInfoToCanvas(actionBaseInfo);
            }
        } else if (KEY_RADIOGROUP_REPO.equals(propertyName)) {
            // Values other than "select" or "dynamic" leave the tab and toolbar as they are.
            String repoType = (String) newValue;
            Tab tab = this.getControl(KEY_TAB_REPO);
            if (StringUtils.equals(repoType, "select")) {
                tab.activeTab(KEY_TAB_PAGE_SELECT);
                this.getView().setVisible(Boolean.TRUE, new String[]{KEY_TOOL_BAR_SELECT_REPO});
            } else if (StringUtils.equals(repoType, "dynamic")) {
                tab.activeTab(KEY_TAB_PAGE_DYNAMIC);
                this.getView().setVisible(Boolean.FALSE, new String[]{KEY_TOOL_BAR_SELECT_REPO});
            }
        }else if (propertyName.equals(ENABLE_CHAT_MSG)) {
            // The multi-turn toggle shows remember count and context source, and shows the
            // session-variable field only if chat is now enabled and the source is
            // session_variable_history.
            boolean enableChatMsg = (boolean) data.getNewValue();
            this.getView().setVisible(enableChatMsg, new String[]{REMEMBER_COUNT, KEY_CONTEXT_SOURCE});
            String contextSource = (String) this.getModel().getValue(KEY_CONTEXT_SOURCE);
            if (contextSource.equals(LLMContextSource.session_variable_history.getCode()) && enableChatMsg) {
                this.getView().setVisible(true, KEY_CONTEXT_SESSION_VARIABLE);
            } else {
                this.getView().setVisible(false, KEY_CONTEXT_SESSION_VARIABLE);
            }
        } else if (propertyName.equals(KEY_CONTEXT_SOURCE)) {
            // Any other source hides the session-variable field and clears it, so a stale variable
            // name is not saved.
            if (LLMContextSource.getByCode((String) newValue) == LLMContextSource.session_variable_history) {
                this.getView().setVisible(true, KEY_CONTEXT_SESSION_VARIABLE);
            } else {
                this.getView().setVisible(false, KEY_CONTEXT_SESSION_VARIABLE);
                this.getModel().setValue(KEY_CONTEXT_SESSION_VARIABLE, "");
            }
        }
    }

    @Override
    protected Optional<String> check() {
        // Checks run in order and the first failure is returned: LLM required, then
        // session-variable validation, then the parent's check.
        String llm = (String) this.getModel().getValue("llm");
        if (StringUtils.isBlank(llm)) {
            return Optional.ofNullable(ResManager.loadKDString("请选择语言模型。", "RepoReplyFlowConfigPlugin_2", "ai-gai-plugin"));
        }
        Optional<String> sessionVariableValidateInfo = SessionVariableHelper.getSessionVariableValidateInfo(this.getModel(), ENABLE_CHAT_MSG, KEY_CONTEXT_SOURCE, KEY_CONTEXT_SESSION_VARIABLE);
        if (sessionVariableValidateInfo.isPresent()) {
            return sessionVariableValidateInfo;
        }
        return super.check();
    }

    @Override
    public void saveDataToFlow(final Flow flow) {
        super.saveDataToFlow(flow);
        // The parent saves its data first; the node-specific config is then written onto the
        // action with this node's id.
        clickRepoReply(flow, this.getNodeId());
    }

    @Override
    protected boolean needChangeParamTypeOnClosedCallBack(final String entityKey) {
        // Parameter types are never changed when a child form closes.
        return false;
    }

    @Override
    protected Map<String, List<String>> getNeedLockColumnMap() {
        // Locked columns: the type column of the input tree, and both the name and type columns of
        // the output tree.
        Map<String, List<String>> map = new HashMap<>(1);
        map.put(
                PARAM_TREE_INPUT_CONFIG.getEntryEntityKey(),
                Collections.singletonList(PARAM_TREE_INPUT_CONFIG.getTypeKey())
        );
        map.put(
                PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey(),
                Arrays.asList(PARAM_TREE_OUTPUT_CONFIG.getNameKey(), PARAM_TREE_OUTPUT_CONFIG.getTypeKey())
        );
        return map;
    }

    @Override
    protected Map<String, String> getFullScreenEditControlMap() {
        Map<String, String> map = new HashMap<>(2);
        map.put(BTN_FULL_SCREEN_SYSTEM, KEY_SYS_PROMPT);
        map.put(BTN_FULL_SCREEN_USER, KEY_USER_PROMPT);
        return map;
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Only the model-parameter callback is handled; a null return leaves the current value
        // unchanged.
        if (MODEL_PARAMS_CALLBACK_ACTION_ID.equals(actionId)) {
            Object returnData = event.getReturnData();
            if (returnData != null) {
                this.getModel().setValue(KEY_MODEL_PARAMS, returnData.toString());
            }
        }
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);

        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            // Only the model-parameter button opens the modal; other buttons are left to the
            // parent's click handling.
            if (BTN_MODEL_PARAMS.equals(button.getKey())) {
                showModelParamForm();
            }
        }
    }

    private void showModelParamForm() {
        // Opens the parameter form as a 500 by 280 modal; existing parameters are passed as the
        // custom param "modelParams" only when non-empty.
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
        String cachedParams = (modelParamsObj != null) ? modelParamsObj.toString() : null;
        if (StringUtils.isNotEmpty(cachedParams)) {
            fsp.setCustomParam("modelParams", cachedParams);
        }

        // The callback routes the modal's return data to closedCallBack under
        // MODEL_PARAMS_CALLBACK_ACTION_ID.
        fsp.setCloseCallBack(new CloseCallBack(this, MODEL_PARAMS_CALLBACK_ACTION_ID));
        fsp.setCaption(ResManager.loadKDString("模型参数配置", "LLMFlowConfigPlugin_10", "ai-gai-plugin"));
        this.getView().showForm(fsp);
    }

    private void clickRepoReply(final Flow flow, final int nodeId) {
        // 获取当前知识库action
        RepoReplyAction repoReplyAction = (RepoReplyAction) flow.findActionById(nodeId);

        LargeTextOtherEdit sysLargeTextEdit = getView().getControl(SYS_PROMPT);
        String sysTagFieldKey = sysLargeTextEdit.getTagFieldKey();
        LargeTextOtherEdit userLargeTextEdit = getView().getControl(USER_PROMPT);
        String userTagFieldKey = userLargeTextEdit.getTagFieldKey();

        String llm = (String) this.getModel().getValue(LLM);
        // Prompts are read from the tag field keys; an empty result falls back to the value under
        // the control's own key.
        String userPrompt = (String) this.getModel().getValue(userTagFieldKey);
        String sysPrompt = (String) this.getModel().getValue(sysTagFieldKey);
        boolean reference = (boolean) this.getModel().getValue(REFERENCE);
        boolean showMessage = (boolean) this.getModel().getValue(SHOW_MESSAGE);
        boolean enableChatMsg = (boolean) this.getModel().getValue(ENABLE_CHAT_MSG);
        BigDecimal rememberCount = (BigDecimal) this.getModel().getValue(REMEMBER_COUNT);
        // Visibility of the multi-turn fields is refreshed here as well, while saving.
        this.getView().setVisible(enableChatMsg, new String[]{REMEMBER_COUNT, KEY_CONTEXT_SOURCE});
        if (StringUtils.isEmpty(userPrompt)) {
            userPrompt = (String) this.getModel().getValue(USER_PROMPT);
        }

        if (StringUtils.isEmpty(sysPrompt)) {
            sysPrompt = (String) this.getModel().getValue(SYS_PROMPT);
        }

        String contextSource = (String) this.getModel().getValue(KEY_CONTEXT_SOURCE);
        String sessionVariable = (String) this.getModel().getValue(KEY_CONTEXT_SESSION_VARIABLE);

        //更新属性
        RepoReplyConfig repoReplyConfig = new RepoReplyConfig(llm, userPrompt, sysPrompt, showMessage, reference, enableChatMsg, rememberCount, contextSource, sessionVariable);
        repoReplyAction.setRepoReplyConfig(repoReplyConfig);

        Object modelParamsObj = this.getModel().getValue(KEY_MODEL_PARAMS);
        String modelParamsValue = (modelParamsObj != null) ? modelParamsObj.toString() : null;
        // An empty or missing parameter string is stored as null, not as an empty string.
        repoReplyAction.setModelParams(StringUtils.isNotEmpty(modelParamsValue) ? modelParamsValue : null);
    }

    /**
     * 根据 LLM Code 获取 LLM 显示名称
     *
     * @param serviceNumber LLM Code
     * @return LLM显示名称 如未找到返回原 serviceNumber
     */
    private String getLlmServiceName(String serviceNumber) {
        // Null or empty codes yield "". Otherwise the AiccService LLM list is scanned for an entry
        // whose "number" equals the code, and its "name" is returned; an unmatched code such as
        // "x" comes back unchanged as "x".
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
}
