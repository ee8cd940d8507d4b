/*
 * Edits the settings of a question-split node in a flow through a form. On load, initConfig copies
 * the action's split flags, language model, model parameters and noun repository ids into the form
 * model. When the action has no input or output parameters, it also fills default ones into the
 * parameter trees. The check method validates the form, and saveDataToFlow writes the same fields
 * back to the action. A button opens a modal parameter form, and the text it returns reaches the
 * modelparams field through closedCallBack; that field is the value that gets saved.
 */
package kd.ai.gai.plugin.flow.config.node;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.QuestionSplitAction;
import kd.ai.gai.core.enuz.LLMTaskType;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.config.param.ParamTreeLoader;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/**
 * 问题拆分动作配置插件
 */
public class QuestionSplitFlowConfigPlugin extends AbstractFlowConfigPlugin<QuestionSplitAction>{
    /**
     * These form keys are shared by check, initConfig and saveSplitConfig. The field under KEY_LLM
     * is also the combo that setComboItem fills.
     */
    private static final String KEY_SUBSET_SPLIT = "subsetsplit";
    private static final String KEY_SEMANTIC_SPLIT = "semanticsplit";
    private static final String KEY_NOUN_REPO = "nounrepo";
    private static final String KEY_LLM = "llm";
    // 模型参数相关
    private static final String BTN_MODEL_PARAMS = "btn_model_params";// 模型参数按钮
    /**
     * The same constant is set on the close callback in showModelParamForm and matched in
     * closedCallBack, so the popup's result is told apart from other callbacks.
     */
    private static final String MODEL_PARAMS_CALLBACK_ACTION_ID = "model_params_callback";// 模型参数回调ActionId
    private static final String GAI_FLOW_MODEL_PARAM_FORM_ID = "gai_flow_model_param";// 模型参数弹窗
    /**
     * initConfig writes the literal "modelparams", so that text must stay equal to this key.
     */
    private static final String KEY_MODEL_PARAMS = "modelparams";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click would never receive clicks from the model parameter
        // button.
        addClickListeners(BTN_MODEL_PARAMS);
    }

    @Override
    public void initData() {
        super.initData();
        // Runs after the parent's initialization, so the action's stored values are what the form
        // shows.
        initConfig();
    }

    /**
     * 设置下拉框数据
     */
    @Override
    protected void setComboItem() {
        super.setComboItem();
        // Items are built for the PROCESS task type and keyed by this flow's id as text; for
        // example, id 1001 is passed as "1001".
        long flowId = getFlow().getId();
        List<ComboItem> comboItems = GaiFieldTypeInitUtils.createLlmComboItem(LLMTaskType.PROCESS.getId(),
                String.valueOf(flowId), true);
        ComboEdit llmComboEdit = this.getView().getControl(KEY_LLM);
        llmComboEdit.setComboItems(comboItems);
    }

    /**
     * 检查字段是否合法，不合法时返回错误提示信息
     *
     * @return 不合法时返回错误提示信息，否则返回父类的检查结果
     */
    @Override
    protected Optional<String> check() {
        MulBasedataDynamicObjectCollection nounRepos = (MulBasedataDynamicObjectCollection) getModel().getValue(KEY_NOUN_REPO);
        boolean subsetSplit = (boolean) getModel().getValue(KEY_SUBSET_SPLIT);
        // A noun repository is needed only when subset split is on; with semantic split alone, an
        // empty selection passes.
        if (subsetSplit && (nounRepos == null || nounRepos.isEmpty())) {
            return Optional.of(ResManager.loadKDString("请选择名词库。", "QuestionSplitFlowConfigPlugin_0", "ai-gai-plugin"));
        }

        Object llm = getModel().getValue(KEY_LLM);
        // Only the first failing rule is reported: a missing repository hides a missing model.
        if (StringUtils.isBlank(llm)) {
            return Optional.of(ResManager.loadKDString("请选择语言模型。", "QuestionSplitFlowConfigPlugin_1", "ai-gai-plugin"));
        }

        // The parent's check runs only after both local rules pass.
        return super.check();
    }

    /**
     * 保存数据到流程
     *
     * @param flow 流程
     */
    @Override
    public void saveDataToFlow(Flow flow) {
        super.saveDataToFlow(flow);
        saveSplitConfig(flow);
    }

    private void initConfig() {
        Flow flow = this.getFlow();
        QuestionSplitAction action = getAction(flow);

        getModel().setValue(KEY_SUBSET_SPLIT, action.isSubsetSplit());
        getModel().setValue(KEY_SEMANTIC_SPLIT, action.isSemanticSplit());
        getModel().setValue(KEY_LLM, action.getLlm());

        // 加载模型参数
        String modelParams = action.getModelParams();
        if (StringUtils.isNotEmpty(modelParams)) {
            getModel().setValue("modelparams", modelParams);
        }

        List<String> nounRepoIds = action.getNounRepoIds();
        if (nounRepoIds != null && !nounRepoIds.isEmpty()) {
            // Ids are stored as strings but parsed to longs for the multi-select field, so
            // ["12","34"] becomes [12, 34]; a non-numeric id throws NumberFormatException.
            getModel().setValue(KEY_NOUN_REPO, nounRepoIds.stream().map(Long::parseLong).toArray());
        }
        // 输入参数
        List<ParamDefinition> inputParams = action.getInputParams();
        // Only an action without inputs gets the default single string input "userinput"; existing
        // inputs are not loaded into the tree here.
        if(inputParams == null || inputParams.isEmpty()) {
            inputParams = new ArrayList<>(1);
            inputParams.add(ParamDefinitionBuilder.string("userinput")
                    .description(ResManager.loadKDString("用户输入", "QuestionSplitFlowConfigPlugin_2", "ai-gai-plugin"))
                    .asInput().build());
            // Tree data is loaded first, then constant values through a second loader, and the
            // entry grid is then refreshed so the rows appear.
            ParamTreeLoader.create(PARAM_TREE_INPUT_CONFIG, getView(), getModel()).loadTreeData(flow,inputParams);
            ParamTreeLoader.create(PARAM_TREE_INPUT_CONFIG, getView(), getModel()).loadConstantValue();
            getView().updateView(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
        }
        // 输出
        List<ParamDefinition> outputParams = action.getOutputParams();
        // The default output is a single string-array parameter named "output", added only when
        // the action has no outputs.
        if(outputParams == null || outputParams.isEmpty()) {
            outputParams = new ArrayList<>(1);
            outputParams.add(ParamDefinitionBuilder.stringArray("output")
                    .description(ResManager.loadKDString("输出", "QuestionSplitFlowConfigPlugin_3", "ai-gai-plugin"))
                    .asOutput().build());
            ParamTreeLoader.create(PARAM_TREE_OUTPUT_CONFIG, getView(), getModel()).loadTreeData(flow,outputParams);
            getView().updateView(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey());
        }
    }

    /**
     * 表单回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Other action ids are left to the parent; a null return leaves the stored parameters as
        // they were.
        if (MODEL_PARAMS_CALLBACK_ACTION_ID.equals(actionId)) {
            Object returnData = event.getReturnData();
            if (returnData != null) {
                getModel().setValue(KEY_MODEL_PARAMS, returnData.toString());
            }
        }
    }

    /**
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Only Button sources are examined, and only the model parameter button opens the popup.
        if (source instanceof Button) {
            Button button = (Button) source;
            if (BTN_MODEL_PARAMS.equals(button.getKey())) {
                showModelParamForm();
            }
        }
    }

    /**
     * 显示模型参数配置表单
     */
    private void showModelParamForm() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(GAI_FLOW_MODEL_PARAM_FORM_ID);

        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        // The popup opens as a 500 by 280 modal.
        styleCss.setHeight("280");
        styleCss.setWidth("500");
        openStyle.setInlineStyleCss(styleCss);
        fsp.setOpenStyle(openStyle);

        // 从模型字段获取当前值
        Object modelParamsObj = getModel().getValue(KEY_MODEL_PARAMS);
        String cachedParams = modelParamsObj != null ? modelParamsObj.toString() : null;

        // Current parameters are handed to the popup as the custom param "modelParams"; empty text
        // passes nothing.
        if (StringUtils.isNotEmpty(cachedParams)) {
            fsp.setCustomParam("modelParams", cachedParams);
        }
        fsp.setCloseCallBack(new CloseCallBack(this, MODEL_PARAMS_CALLBACK_ACTION_ID));
        // The caption reuses a resource key from LLMFlowConfigPlugin.
        fsp.setCaption(ResManager.loadKDString("模型参数配置", "LLMFlowConfigPlugin_10", "ai-gai-plugin"));
        getView().showForm(fsp);
    }

    private void saveSplitConfig(Flow flow){
        QuestionSplitAction action = getAction(flow);
        action.setSubsetSplit((boolean) getModel().getValue(KEY_SUBSET_SPLIT) );
        action.setSemanticSplit((boolean) getModel().getValue(KEY_SEMANTIC_SPLIT));
        MulBasedataDynamicObjectCollection nounRepos = (MulBasedataDynamicObjectCollection) getModel().getValue(KEY_NOUN_REPO);
        if (nounRepos != null && !nounRepos.isEmpty()) {
            // This is the reverse of the parsing in initConfig: each row's referenced
            // "fbasedataid" primary key is turned back into a string id. With no repository
            // selected, an empty id list is written.
            List<String> nounRepoIds = nounRepos.stream().map(v-> v.getDynamicObject("fbasedataid").getPkValue().toString()).collect(Collectors.toList());
            action.setNounRepoIds(nounRepoIds);
        } else {
            action.setNounRepoIds(new ArrayList<>());
        }
        // Calls toString on the selected model, which depends on a model having been chosen, as
        // check demands.
        action.setLlm(getModel().getValue(KEY_LLM).toString());

        // 获取模型参数并设置到action
        Object modelParamsObj = getModel().getValue(KEY_MODEL_PARAMS);
        String modelParamsValue = modelParamsObj != null ? modelParamsObj.toString() : null;
        // Empty text is saved as null, so this path never stores an empty parameter string on the
        // action.
        action.setModelParams(StringUtils.isNotEmpty(modelParamsValue) ? modelParamsValue : null);
    }
}
