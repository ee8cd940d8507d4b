/*
 * Backs the settings form for prompt auto-optimization. The user picks a language model, edits the
 * optimization prompt in a code editor, and chooses an output style and optionally a custom style.
 * Save stores all four as one JSON template through GaiParamConfigService, afterBindData reads it
 * back or falls back to the built-in default prompt, and reset asks for confirmation before
 * deleting it. Choosing the custom style opens a modal style form whose returned JSON is kept in
 * the customstyle field. The isChanged flag is shared between handlers so that programmatic style
 * changes do not reopen that modal.
 */
package kd.ai.gai.plugin.prompt;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.domain.prompt.PromptOptimizeTemplate;
import kd.ai.gai.core.enuz.LLMTaskType;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.enuz.agent.ParamConfigEnum;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class GaiPromptOptimizeCfgPlugin extends AbstractFormPlugin implements ClickListener
{
    private static final Log logger = LogFactory.getLog(GaiPromptOptimizeCfgPlugin.class);
    
    private static final String KEY_SAVE = "save";
    private static final String KEY_RESET = "reset";
    private static final String KEY_CODEEDITAP = "codeeditap";
    private static final String KEY_PROMPT_OPTIMIZE_TIPS = "imageap";
    /**
     * Guards the custom-style dialog. While false, the next model_style change skips the dialog
     * and sets the flag back to true. It is cleared before each programmatic style write that must
     * not reopen the dialog.
     */
    private boolean isChanged = true;
    /**
     * Combo items built in afterCreateNewData and checked by requiredValidate. Being static, it
     * holds the list last built by any instance of this class, and while it is null the membership
     * check is skipped.
     */
    private static List<ComboItem> listTempServiceNumber = null;
    
    private static String customStyleContent = "";

    /**
     * Loads the localized explanation shown in the configtip field: the page-configured model is
     * the default, and factory settings can be restored.
     */
    private static String getConfigTip()
    {
        return ResManager.loadKDString("说明：用户使用提示词自动优化功能时，默认调用的是使用页面配置的大语言模型。如果用户期望自己配置用于提示词自动优化的语言模型和提示词文本，请在下方选择语言模型，修改提示词文本并保存。\n如果需要恢复出厂默认设置，点击“恢复出厂设置”。",
        "GaiPromptOptimizeCfgPlugin_3", "ai-gai-plugin", new Object[]
            {});
    }
    
    @Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "lab_advanced" });
	}
    
    @Override
    public void beforeBindData(EventObject e)
    {
        super.beforeBindData(e);
        // Points the tips image control at a bundled picture before data is bound.
        Map<String, Object> imageMap = new HashMap<String, Object>();
        imageMap.put("imageKey", "/kingdee/gai/images/pc/prompt/prompt_optimize_tips.png");
        this.getView().updateControlMetadata(KEY_PROMPT_OPTIMIZE_TIPS, imageMap);
    }
    
    @Override
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);
        String templateValue = GaiParamConfigService.getConfigValue(ParamConfigEnum.PROMPT_OPTIMITIZE_TEMPLATE.getId());
        // The built-in default prompt stays in effect unless a stored, non-empty value parses as a
        // JSON object.
        String prompt = Constant.GaiPrompt.getTemplateDefaultPrompt();
        if (StringUtils.isNotEmpty(templateValue) && StrUtils.isValidJSONObject(templateValue)) {
            PromptOptimizeTemplate template = JSONObject.parseObject(templateValue, PromptOptimizeTemplate.class);
            prompt = template.getPrompt();
            // language_model is set before model_style because a non-null model change runs
            // through propertyChanged into updateModel, which forces the style to BALANCE. Setting
            // the style afterwards lets the stored style win.
            this.getModel().setValue("language_model", template.getLlm());

            //设置风格
            isChanged = false;
            // isChanged is lowered so that restoring a stored custom style does not pop up the
            // style dialog, then raised again.
            this.getModel().setValue("model_style", LlmStyle.parse(template.getLlmStyle()));
            isChanged = true;
            this.getModel().setValue("customstyle", template.getCustomstyle());
        }
        // The prompt lives in the code editor control rather than the data model, so it is pushed
        // with setText here and read back with getText on save.
        CodeEdit codeEdit = ((CodeEdit)this.getControl(KEY_CODEEDITAP));
        codeEdit.setText(prompt);
        this.getModel().setValue("configtip", getConfigTip());
        this.getView().updateView("configtip");
        this.getView().updateView("language_model");
        this.getView().updateView(KEY_CODEEDITAP);
        this.getView().updateView("model_style");
    }
    
    @Override
    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);
        // Offers only models registered for the PROMPT task type, and the same list is cached for
        // requiredValidate.
        List<ComboItem> comboItems = GaiFieldTypeInitUtils.createLlmComboItem(LLMTaskType.PROMPT.getId(), null);
        listTempServiceNumber  = comboItems;
        ComboEdit languageModel = this.getView().getControl("language_model");
        languageModel.setComboItems(comboItems);
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        //form表单点击事件
        Object source = args.getSource();
        // Only the advanced_style no-op operation is handled, opening the custom-style dialog
        // through the same validation as picking the custom style.
        if (source instanceof Donothing) {
            Donothing donothing = (Donothing) source;
            String operate = donothing.getOperateKey();
            if (operate.equals("advanced_style")) {
                showCustomStyle();
            }
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args)
    {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (StringUtils.equalsIgnoreCase(operateKey, KEY_SAVE))
        {
            // The saved template takes the model and both style values from the data model and the
            // prompt text from the editor.
            String llm = (String)this.getModel().getValue("language_model");
            CodeEdit codeEdit = ((CodeEdit)this.getControl(KEY_CODEEDITAP));
            String prompt = codeEdit.getText();
            //说明风格
            String strStyle = (String) this.getModel().getValue("model_style");
            String customStyle = (String)this.getModel().getValue("customstyle");

            PromptOptimizeTemplate template = new PromptOptimizeTemplate(llm, prompt, strStyle, customStyle);
            // Written as JSON under the template's config id, and afterBindData parses the same
            // JSON on the next load.
            GaiParamConfigService.save(ParamConfigEnum.PROMPT_OPTIMITIZE_TEMPLATE.getId(), JSONObject.toJSONString(template), null);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "GaiPromptOptimizeCfgPlugin_0", "ai-gai-plugin", new Object[] {}));
        }
        else
        if (StringUtils.equalsIgnoreCase(operateKey, KEY_RESET))
        {
            // The reset itself happens only in confirmCallBack, which matches this callback id.
            ConfirmCallBackListener listener = new ConfirmCallBackListener(KEY_RESET, this); 
            this.getView().showConfirm(ResManager.loadKDString("确定恢复出厂设置吗？", "GaiPromptOptimizeCfgPlugin_2", "ai-gai-plugin", new Object[] {}), MessageBoxOptions.OKCancel, listener);
        }
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event)
    {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (StringUtils.equalsIgnoreCase(KEY_RESET, callBackId))
        {
            int value = event.getResult().getValue();
            // Nothing is reset unless the dialog result equals Yes.
            if (value == MessageBoxResult.Yes.getValue())
            {
                // A null model makes updateModel return early, so the style is not forced to
                // BALANCE, and the style is blanked explicitly below.
                this.getModel().setValue("language_model", null);
                CodeEdit codeEdit = ((CodeEdit)this.getControl(KEY_CODEEDITAP));
                codeEdit.setText(Constant.GaiPrompt.getTemplateDefaultPrompt());
                // With the stored template deleted, the next afterBindData finds no value and
                // shows the default prompt.
                GaiParamConfigService.delete(ParamConfigEnum.PROMPT_OPTIMITIZE_TEMPLATE.getId());

                this.getModel().setValue("model_style", "");
                this.getModel().setValue("customstyle", null);
                this.getView().showSuccessNotification(ResManager.loadKDString("已恢复出厂设置。", "GaiPromptOptimizeCfgPlugin_1", "ai-gai-plugin", new Object[] {}));
            }
        }
    }

    /**
     * 警告框
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        String fieldName = e.getKey();

        if ("language_model".equals(fieldName)) {
            String language_model = (String)e.getValue();

            List<String> instanceList = AiccService.getAiccInstanceList();
            // Any selection missing from the AICC instance list is rejected: the postback is
            // cancelled and the field view is refreshed from the model. A cleared selection is
            // rejected too unless the list contains that value.
            if (!instanceList.contains(language_model)) {
                this.getView().updateView(fieldName);
                // 回退时需要设置该变量值为True
                e.setCancel(true);
                String message = ResManager.loadKDString("未配置语言模型，请进入【Agent平台】-【配置中心】-【模型服务】列表中配置模型API参数。", "GaiPromptTemplatePlugin_0",
                        "ai-gai-plugin", new Object[0]);
                this.getView().showConfirm(message, MessageBoxOptions.OK);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change entry is examined.
        if (changeData[0] != null)
        {
            Object newValue = changeData[0].getNewValue();
            switch (key) {
                case "language_model":
                    updateModel(newValue);
                    break;
                case "model_style":
                    // Style values are written upper-cased in closedCallBack, so they are compared
                    // lower-cased against CUSTOM's value. When isChanged is false, any style
                    // change skips the dialog and restores the flag, so one suppression covers one
                    // change.
                    if (newValue.toString().toLowerCase().equals(LlmStyle.CUSTOM.getValue()) && isChanged) {
                        showCustomStyle();
                    } else {
                        isChanged = true;
                    }
                    break;
            }
        }
    }

    /**
     * Any non-null model choice resets the style to BALANCE, while a null model, as after reset,
     * leaves the style alone.
     */
    private void updateModel(Object newValue) {

        if (newValue == null) {
            return;
        }
        this.getModel().setValue("model_style", LlmStyle.BALANCE);
    }

    /**
     * Opens the modal gai_prompt_style form with the chosen model, current style and stored custom
     * style. Its result returns through closedCallBack under gai_prompt_style_callback. Nothing
     * opens if requiredValidate fails.
     */
    private void showCustomStyle() {

        if (this.requiredValidate()) {

            String strStyle = this.getModel().getValue("model_style").toString();
            FormShowParameter formShowParameter = new FormShowParameter();
            //设置要开启的表单标识
            formShowParameter.setFormId("gai_prompt_style");

            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

            String serviceNumber = (String)this.getModel().getValue("language_model");

            String customstyle = (String)this.getModel().getValue("customstyle");

            formShowParameter.setCustomParam("serviceNumber", serviceNumber);
            formShowParameter.setCustomParam("llmStyle", strStyle);

            formShowParameter.setCustomParam("customstyle", customstyle);
            //设置弹出页面关闭后的回调
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "gai_prompt_style_callback"));
            //显示表单
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Fails with a tip when no model is chosen, or when the cached combo list exists and no item's
     * value equals the model. For example, with items a and b, model c fails. With no cached list,
     * any non-empty model passes.
     */
    private boolean requiredValidate(){

        String serviceNumber =  (String)this.getModel().getValue("language_model");

        if (StringUtils.isEmpty(serviceNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择语言模型。", "GaiPromptPlugin_5", "ai-gai-plugin", new Object[] {}));
            return false;
        }

        if ( listTempServiceNumber != null ) {
            boolean isExists = false;
            for (ComboItem comboItem : listTempServiceNumber) {
                if (comboItem.getValue().equals(serviceNumber)) {
                    isExists = true;
                    break;
                }
            }

            if (!isExists) {
                this.getView().showTipNotification(ResManager.loadKDString("语言模型对应的算法服务不存在。", "GaiPromptTemplatePlugin_2",
                        "ai-gai-plugin", new Object[] {}));
                return false;
            }
            return true;
        }
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();

        evt.getReturnData();
        // A null result, meaning the dialog closed without returning data, leaves both style
        // fields unchanged.
        if ("gai_prompt_style_callback".equals(actionId) && evt.getReturnData() != null) {
            // isChanged is lowered first so that writing the custom style here does not reopen the
            // dialog that just closed.
            isChanged = false;
            JSONObject resultJo = (JSONObject) evt.getReturnData();
            this.getModel().setValue("model_style", LlmStyle.CUSTOM.getValue().toUpperCase());

            // The returned JSON object is kept as a JSON string, which save later copies into the
            // template.
            String customstyle = SerializationUtils.toJsonString( resultJo);
            this.getModel().setValue("customstyle", customstyle);
        }
    }
}
