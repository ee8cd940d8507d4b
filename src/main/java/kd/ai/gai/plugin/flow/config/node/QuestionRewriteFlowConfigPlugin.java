/*
 * Configures a question-rewrite node. On init, it loads these settings from the
 * QuestionRewriteAction into form fields: the noun-rewrite and history-rewrite switches, the LLM,
 * model params, noun repositories, context source, remember count, session variable, and the input
 * and output parameter trees. afterBindData and propertyChanged keep the visibility of the
 * history-related fields in step with the history switch and the context source. check validates
 * the noun repository, LLM and session variable before the base checks. A button opens a modal
 * form whose returned string is kept in the modelparams field, and saveDataToFlow writes all of
 * these values back onto the action.
 */
package kd.ai.gai.plugin.flow.config.node;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.QuestionRewriteAction;
import kd.ai.gai.core.enuz.LLMTaskType;
import kd.ai.gai.core.enuz.process.LLMContextSource;
import kd.ai.gai.core.flow.SessionVariableHelper;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.config.param.ParamTreeLoader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

public class QuestionRewriteFlowConfigPlugin extends AbstractFlowConfigPlugin<QuestionRewriteAction> {

    /**
     * Form field keys. initConfig, check, propertyChanged and saveRewriteConfig all read or write
     * through these same keys.
     */
    private static final String KEY_HISTORY_REWRITE = "historyrewrite";
    private static final String KEY_NOUN_REWRITE = "nounrewrite";
    private static final String KEY_NOUN_REPO = "nounrepo";
    private static final String KEY_LLM = "llm";
    private static final String REMEMBER_COUNT = "remember_count";
    private static final String KEY_CONTEXT_SOURCE = "context_source";
    private static final String KEY_CONTEXT_SESSION_VARIABLE = "context_session_variable";
    private static final String BTN_MODEL_PARAMS = "btn_model_params";
    /**
     * This action id ties the modal's close callback to the branch in closedCallBack that stores
     * the returned params.
     */
    private static final String MODEL_PARAMS_CALLBACK_ACTION_ID = "model_params_callback";
    private static final String GAI_FLOW_MODEL_PARAM_FORM_ID = "gai_flow_model_param";
    private static final String KEY_MODEL_PARAMS = "modelparams";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click would never receive events from the model-params
        // button.
        this.addClickListeners(BTN_MODEL_PARAMS);
    }

    @Override
    public void initData() {
        super.initData();
        initConfig();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The history switch is unboxed in the if below, so the field must hold a non-null value
        // at this point.
        Boolean enableChatMsg = (Boolean) this.getModel().getValue(KEY_HISTORY_REWRITE);
        this.getView().setVisible(enableChatMsg, new String[]{KEY_CONTEXT_SOURCE, REMEMBER_COUNT});
        // The session-variable combo is filled from the flow whether or not the field ends up
        // visible.
        SessionVariableHelper.initContextSessionVariableComboItems(getView(), getFlow(), KEY_CONTEXT_SESSION_VARIABLE);

        // The field is hidden first and shown again only when history rewrite is on and the
        // context source equals the session_variable_history code.
        this.getView().setVisible(false, new String[]{KEY_CONTEXT_SESSION_VARIABLE});
        if (enableChatMsg) {
            Object contextSource = this.getModel().getValue(KEY_CONTEXT_SOURCE);
            if (contextSource.equals(LLMContextSource.session_variable_history.getCode())) {
                this.getView().setVisible(true, new String[]{KEY_CONTEXT_SESSION_VARIABLE});
            }
        }
    }

    @Override
    protected void setComboItem() {
        super.setComboItem();
        long flowId = this.getFlow().getId();
        // LLM choices are built for the PROCESS task type and keyed by this flow's id.
        List<ComboItem> comboItems = GaiFieldTypeInitUtils.createLlmComboItem(LLMTaskType.PROCESS.getId(), String.valueOf(flowId), true);
        ComboEdit llmComboEdit = this.getView().getControl(KEY_LLM);
        llmComboEdit.setComboItems(comboItems);
    }

    @Override
    protected Optional<String> check() {
        // Checks run in order: noun repository, LLM, session variable, then the base checks. The
        // first message found is returned.
        boolean nounRewrite = (boolean) this.getModel().getValue(KEY_NOUN_REWRITE);
        MulBasedataDynamicObjectCollection nounRepos = (MulBasedataDynamicObjectCollection)this.getModel().getValue(KEY_NOUN_REPO);
        if (nounRewrite && (nounRepos == null || nounRepos.isEmpty())) {
            return Optional.of(ResManager.loadKDString("请选择名词库。", "QuestionRewriteFlowConfigPlugin_3", "ai-gai-plugin"));
        }
        Object llm = this.getModel().getValue(KEY_LLM);
        if (StringUtils.isBlank(llm)) {
            return Optional.of(ResManager.loadKDString("请选择语言模型。", "QuestionRewriteFlowConfigPlugin_4", "ai-gai-plugin"));
        }

        // 引用会话变量：
        Optional<String> sessionVariableValidateInfo = SessionVariableHelper.getSessionVariableValidateInfo(getModel(), KEY_HISTORY_REWRITE, KEY_CONTEXT_SOURCE, KEY_CONTEXT_SESSION_VARIABLE);
        if (sessionVariableValidateInfo.isPresent()) {
            return sessionVariableValidateInfo;
        }

        return super.check();
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        super.saveDataToFlow(flow);
        saveRewriteConfig(flow);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if (KEY_HISTORY_REWRITE.equals(propName)) {
            // Only the first entry of the change set is read for the new switch value.
            ChangeData data = e.getChangeSet()[0];
            boolean enableChatMsg = (Boolean) data.getNewValue();
            this.getView().setVisible(enableChatMsg, new String[]{REMEMBER_COUNT, KEY_CONTEXT_SOURCE});
            String contextSource = (String) this.getModel().getValue(KEY_CONTEXT_SOURCE);
            // The session-variable field appears only when both the switch is on and the source is
            // session_variable_history; in every other case it is hidden.
            if (contextSource.equals(LLMContextSource.session_variable_history.getCode()) && enableChatMsg) {
                this.getView().setVisible(true, new String[]{KEY_CONTEXT_SESSION_VARIABLE});
            }else {
                this.getView().setVisible(false, new String[]{KEY_CONTEXT_SESSION_VARIABLE});
            }
        } else if (KEY_CONTEXT_SOURCE.equals(propName)) {
            ChangeData data = e.getChangeSet()[0];
            Object newValue = data.getNewValue();
            // Leaving the session-variable source also clears the variable name, so that name is
            // not saved for another source.
            if (LLMContextSource.getByCode((String)newValue) == LLMContextSource.session_variable_history) {
                this.getView().setVisible(true, new String[]{KEY_CONTEXT_SESSION_VARIABLE});
            }else {
                this.getView().setVisible(false, new String[]{KEY_CONTEXT_SESSION_VARIABLE});
                this.getModel().setValue(KEY_CONTEXT_SESSION_VARIABLE, "");
            }
        }
    }

    private void initConfig() {
        Flow flow = getFlow();
        QuestionRewriteAction action = this.getAction(flow);
        // These fields are set before initParams, which loads the history fields and the parameter
        // trees.
        this.getModel().setValue(KEY_NOUN_REWRITE, action.isNounRewrite());
        this.getModel().setValue(KEY_HISTORY_REWRITE, action.isHistoryRewrite());
        this.getModel().setValue(KEY_LLM, action.getLlm());

        String modelParams = action.getModelParams();
        // Model params are written only when non-empty; otherwise the field keeps its default.
        if (StringUtils.isNotEmpty(modelParams)) {
            this.getModel().setValue(KEY_MODEL_PARAMS, modelParams);
        }

        List<String> nounRepoIds = action.getNounRepoIds();
        if (nounRepoIds != null && !nounRepoIds.isEmpty()) {
            // The action stores repository ids as strings, but the multi-basedata field is given
            // Long values. A non-numeric id makes Long.parseLong throw NumberFormatException.
            Object[] objs = nounRepoIds.stream().map(id -> Long.parseLong(id)).toArray();
            this.getModel().setValue(KEY_NOUN_REPO, objs);
        }
        initParams();
    }

    private void initParams() {
        Flow flow = getFlow();
        QuestionRewriteAction action = this.getAction(flow);

        // This default "userinput" string input is used only when the action has no parameters in
        // its input group.
        BasicParamDefinition userInputParam = ParamDefinitionBuilder.string("userinput")
                .description(ResManager.loadKDString("用户输入", "QuestionRewriteFlowConfigPlugin_0", "ai-gai-plugin"))
                .asInput()
                .build();

        Map<String, ParamDefinition> inputParams = action.getParams().get(action.getInputParamGroup());
        boolean historyRewrite = action.isHistoryRewrite();
        if (inputParams == null || inputParams.isEmpty()) {
            inputParams = new HashMap<>(2);
            inputParams.put("userinput", userInputParam);
        }

        // With history rewrite off, the stored settings are ignored: remember count becomes 3, the
        // source becomes process_history, and the session variable is left unset.
        if (historyRewrite) {
            this.getModel().setValue(KEY_CONTEXT_SOURCE, action.getContextSource());
            this.getModel().setValue(REMEMBER_COUNT, action.getRememberCount());
            this.getModel().setValue(KEY_CONTEXT_SESSION_VARIABLE, action.getSessionVariableName());
        } else {
            // 默认取3条历史消息
            this.getModel().setValue(REMEMBER_COUNT, 3);

            // 默认使用节点前所有历史记录
            this.getModel().setValue(KEY_CONTEXT_SOURCE, LLMContextSource.process_history.getCode());
        }

        // Tree rows are loaded first, and a second loader then fills in constant values for the
        // rows it has just loaded.
        ParamTreeLoader.create(PARAM_TREE_INPUT_CONFIG, this.getView(), this.getModel())
                .loadTreeData(flow, new ArrayList<>(inputParams.values()));

        ParamTreeLoader.create(PARAM_TREE_INPUT_CONFIG, this.getView(), this.getModel()).loadConstantValue();

        List<ParamDefinition> outputParams = action.getOutputParams();
        // When no outputs are defined, a single "output" string parameter is shown.
        if (outputParams == null || outputParams.isEmpty()) {
            outputParams = new ArrayList<>(2);
            BasicParamDefinition outputParam = ParamDefinitionBuilder.string("output")
                    .description(ResManager.loadKDString("输出", "QuestionRewriteFlowConfigPlugin_2", "ai-gai-plugin")).asOutput()
                    .build();
            outputParams.add(outputParam);
        }
        // 加载输出参数
        ParamTreeLoader.create(PARAM_TREE_OUTPUT_CONFIG, this.getView(), this.getModel())
                .loadTreeData(flow, outputParams);

        // Visibility follows the stored switch here; afterBindData applies the same rule again
        // once the form is bound.
        this.getView().setVisible(historyRewrite, new String[]{REMEMBER_COUNT, KEY_CONTEXT_SOURCE});
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Only returns from the model-params dialog are handled. Null return data leaves the
        // stored params unchanged.
        if (MODEL_PARAMS_CALLBACK_ACTION_ID.equals(actionId)) {
            Object returnData = event.getReturnData();
            if (returnData != null) {
                getModel().setValue(KEY_MODEL_PARAMS, returnData.toString());
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            // Other buttons are left to the base class's click handling.
            if (BTN_MODEL_PARAMS.equals(button.getKey())) {
                showModelParamForm();
            }
        }
    }

    private void showModelParamForm() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(GAI_FLOW_MODEL_PARAM_FORM_ID);

        OpenStyle openStyle = new OpenStyle();
        // The form opens as a modal dialog sized 500 by 280.
        openStyle.setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("280");
        styleCss.setWidth("500");
        openStyle.setInlineStyleCss(styleCss);
        fsp.setOpenStyle(openStyle);

        // The current params are passed as "modelParams" so the dialog can prefill them; an empty
        // value is not passed.
        Object modelParamsObj = getModel().getValue(KEY_MODEL_PARAMS);
        String cachedParams = modelParamsObj != null ? modelParamsObj.toString() : null;
        if (StringUtils.isNotEmpty(cachedParams)) {
            fsp.setCustomParam("modelParams", cachedParams);
        }

        fsp.setCloseCallBack(new CloseCallBack(this, MODEL_PARAMS_CALLBACK_ACTION_ID));
        fsp.setCaption(ResManager.loadKDString("模型参数配置", "LLMFlowConfigPlugin_10", "ai-gai-plugin"));

        getView().showForm(fsp);
    }

    private void saveRewriteConfig(Flow flow) {
        QuestionRewriteAction action = this.getAction(flow);

        boolean historyRewrite = (boolean) this.getModel().getValue(KEY_HISTORY_REWRITE);
        action.setHistoryRewrite(historyRewrite);

        action.setNounRewrite((boolean) this.getModel().getValue(KEY_NOUN_REWRITE));

        MulBasedataDynamicObjectCollection nounRepos = (MulBasedataDynamicObjectCollection) this.getModel().getValue(KEY_NOUN_REPO);
        if (nounRepos != null && !nounRepos.isEmpty()) {
            // Each selected row's "fbasedataid" object gives its primary key as a string. With no
            // selection, an empty list replaces any previously saved ids.
            List<String> nounRepoIds = nounRepos.stream()
                    .map(v -> {
                        DynamicObject obj = v.getDynamicObject("fbasedataid");
                        return obj.getPkValue().toString();
                    }).collect(Collectors.toList());
            action.setNounRepoIds(nounRepoIds);
        } else {
            action.setNounRepoIds(new ArrayList<>());
        }

        Object objLlm = this.getModel().getValue(KEY_LLM);
        // The LLM is stored in its string form, the same value that initConfig later puts back
        // into the combo.
        action.setLlm(objLlm.toString());

        // Remember count, context source and session variable are saved even when history rewrite
        // is off.
        BigDecimal rememberCount = (BigDecimal) this.getModel().getValue(REMEMBER_COUNT);
        String contextSource = (String) this.getModel().getValue(KEY_CONTEXT_SOURCE);
        String sessionVariable = (String) this.getModel().getValue(KEY_CONTEXT_SESSION_VARIABLE);
        action.setRememberCount(rememberCount);
        action.setContextSource(contextSource);
        action.setSessionVariableName(sessionVariable);

        Object modelParamsObj = this.getModel().getValue(KEY_MODEL_PARAMS);
        String modelParamsValue = modelParamsObj != null ? modelParamsObj.toString() : null;
        // An empty string is stored as null, which matches initConfig skipping empty params on
        // reload.
        action.setModelParams(StringUtils.isNotEmpty(modelParamsValue) ? modelParamsValue : null);

        // Visibility is reapplied from the value just saved, so the form keeps matching the
        // switch.
        this.getView().setVisible(historyRewrite, new String[]{REMEMBER_COUNT, KEY_CONTEXT_SOURCE});
    }
}
