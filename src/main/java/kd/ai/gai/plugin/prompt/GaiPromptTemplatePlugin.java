/*
 * Drives the prompt edit form: it manages the entries for input variables, output variables and
 * linked knowledge repositories, opens modal helper forms, and runs test chats in the embedded
 * "gai_gpt_playground" custom control. afterBindData fills combo items, default output rows,
 * repository file counts and field locks, and sets the encrypted-prompt display. Edits then pass
 * through propertyChanged, beforeDoOperation and beforeItemClick, which validate them and open
 * dialogs, and closedCallBack writes each dialog's result back into the model. Playground requests
 * arrive in customEvent, are dispatched by invokeCustom and answered through sendCustom. The chat
 * session id, the real text of an encrypted prompt and an agreement-shown flag live in the page
 * cache, so every step reads them from there.
 */
package kd.ai.gai.plugin.prompt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.PromptOutVar;
import kd.ai.gai.core.domain.llm.ModelTagEnum;
import kd.ai.gai.core.domain.prompt.PromptOptimizeTemplate;
import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.StopStreamMessage;
import kd.ai.gai.core.engine.message.llmcallback.PromptTestCallbackMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.enuz.OutPreVar;
import kd.ai.gai.core.enuz.RequestActionType;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.SourceCodeEnum;
import kd.ai.gai.core.enuz.agent.CtrlStrategyEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.ParamConfigEnum;
import kd.ai.gai.core.enuz.field.type.OutFieldType;
import kd.ai.gai.core.privacy.PrivacyAgreementSignProvider;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.gai.plugin.AbstractGaiAssistantPlugin;
import kd.ai.gai.plugin.common.FormPulginUtil;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 提示词管理-插件
 *
 */
public class GaiPromptTemplatePlugin extends AbstractFormPlugin implements ClickListener, IBillPlugin {

    private static final Log logger = LogFactory.getLog(GaiPromptTemplatePlugin.class);

    /**
     * Resource project name passed to ResManager.loadKDString for this plugin's messages; the
     * output row labels instead load from "ai-gai-core".
     */
    private static final String SYSTEM = "ai-gai-plugin";

    /**
     * 模板
     */
    private static final String TO_TEMPLATE = "totemplate";

    /**
     * Serves as both an operation key, matched in afterDoOperation, and a close-callback action
     * id, matched in closedCallBack; TO_TEMPLATE above is used the same two ways for the opposite
     * direction.
     */
    private static final String FROM_TEMPLATE = "fromtemplate";
    /**
     * Toolbar whose item clicks are registered in registerListener, so that beforeItemClick can
     * intercept bar_save.
     */
    private static final String toolbar = "tbmain";
    /**
     * 保存按钮
     */
    private static final String bar_save = "bar_save";
    /**
     * 运行
     */
    private static final String bar_run = "bar_run";

    /**
     * Custom event name answered in customEvent after invokeCustom has run; invokeCustom first
     * calls RequestActionType.valueOf on the event name, so this name must also exist as an enum
     * constant for the case to be reached.
     */
    private static final String getChatInfo = "getChatInfo";
    /**
     * Page cache key under which setStatus stores the real prompt_tag of an encrypted prompt;
     * playgroundChat reads it back because the form field then shows a placeholder instead of the
     * real text.
     */
    private static final String key_prompt_encrypted_context = "prompt_encrypted_context";

    // 自定义变量条目
    private static final int entry_max_size = 5;
    /**
     * Anchored pattern of one or more ASCII letters, digits or underscores, so find() acts as a
     * full match; an empty name fails it, and so does a name like "my-var".
     */
    private static final String regex = "^[a-zA-Z0-9_]+$";
    /**
     * Client callback name queued when a dialog returns empty prompt text; clientCallBack reacts
     * to it by clearing prompt and prompt_tag and refreshing the whole view.
     */
    private static final String UPDATE_PROMPT_VALUE_2_EMPTY = "updatePromptValue2Empty";

    /**
     * AICC service 名称
     */
    private String aiccService = "aicc_service";

    /**
     * Form opened by the "expand" operation to edit prompt_tag in a large modal; the same string
     * is the action id its close callback is matched on.
     */
    private String prompt_content_form = "gai_prompt_content";

    private String KEY_ADV_REPO_CONFIG = "adv_repo_config"; //集合面板 组件Key

    private String KEY_PROMPT_REPO_CONFIG = "prompt_repo_config"; //关联知识库 组件Key

    private static final String AI_GENERATE = "aigenerate"; //智能生成按钮 组件Key
    /**
     * Both optimize controls, and the aigenerate operation, lead to optimizePrompt.
     */
    private static final String FLEX_OPTIMIZE = "flexoptimize";
    private static final String VECTORAP_OPTIMIZE = "vectorapoptimize";
    /**
     * Name of the built-in input variable that initSysLangParam keeps present, beforeDoOperation
     * refuses to delete, and setEntryRowLock locks in the grid.
     */
    private static final String VAR_SYSTEM_LANG = "system_lang";
    /**
     * 创建用户组织
     */
    private DynamicObject createOrg;

    /**
     * 模型风格是否发生变化
     */
    private boolean isChanged = true;

    /**
     * Model combo items built in afterBindData; requiredValidate checks the chosen language_model
     * against this list, and skips that check while the list is null.
     */
    private static List<ComboItem> listTempServiceNumber = null;
    /**
     * prompt_tag as loaded, captured in afterBindData before setStatus overwrites the field with
     * the encrypted notice, so that setStatus can put the real text back into the model.
     */
    private String tempPromptTagContent = "";

    /**
     * Decides in the showAgreement request whether a privacy sign page must be shown before the
     * agreement form.
     */
    private final PrivacyAgreementSignProvider agreementSignProvider = PrivacyAgreementSignProvider.builder().build();

    @Override
    public void registerListener(EventObject e) {
        // 注册工具栏监听事件
        Toolbar tbmain = this.getView().getControl(toolbar);
        // The plugin listens on the whole toolbar for item clicks and on individual controls for
        // plain clicks; the casts below require both optimize controls to support clicks.
        tbmain.addItemClickListener(this);
        this.addClickListeners(bar_run);
        Control flexOptimize = this.getControl(FLEX_OPTIMIZE);
        ((ISuportClick) flexOptimize).addClickListener(this);
        Control vectorapOptimize = this.getControl(VECTORAP_OPTIMIZE);
        ((ISuportClick) vectorapOptimize).addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        // Only the two optimize controls are handled here; other click sources fall through
        // without action.
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Control) {
            String controlKey = ((Control) source).getKey();
            if (FLEX_OPTIMIZE.equals(controlKey) || VECTORAP_OPTIMIZE.equals(controlKey)) {
                optimizePrompt();
            }
        }
    }

    private void optimizePrompt() {
        // Nothing opens unless name, model and model availability pass; requiredValidate shows the
        // tip for the first failing check.
        if (requiredValidate()) {
            OrmLocaleValue nameOlv = (OrmLocaleValue) this.getModel().getValue("name");
            String input = (String) this.getModel().getValue("prompt_tag");
            String serviceNumber = (String) this.getModel().getValue("language_model");
            // Builds a modal simple-chat form sized to 80% height and 60% width; its closing
            // result arrives in closedCallBack as "simpleChatResult" and replaces prompt_tag.
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(GaiFormIdEnum.GAI_SIMPLE_CHAT.getId());
            fsp.setShowTitle(false);
            fsp.setShowClose(false);
            OpenStyle openStyle = fsp.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            StyleCss inlineStyleCss = new StyleCss();
            inlineStyleCss.setHeight("80%");
            inlineStyleCss.setWidth("60%");
            openStyle.setInlineStyleCss(inlineStyleCss);
            fsp.setCloseCallBack(new CloseCallBack(this, "simpleChatResult"));
            // Form values serve as defaults and are overridden by the configured optimize template
            // when that parameter holds a valid JSON object.
            String userInput = Constant.GaiPrompt.getTemplateDefaultPrompt();
            String templateValue = GaiParamConfigService.getConfigValue(ParamConfigEnum.PROMPT_OPTIMITIZE_TEMPLATE.getId());
            String strLlmStyle = this.getModel().getValue("model_style").toString();
            String customStyle = Objects.toString(this.getModel().getValue("customstyle"), "");
            boolean isJsonAnalysis = false;
            // Picks the json-analysis flag from the last row whose out_var is "prompt_output",
            // because reduce keeps the second element of each pair; rows [prompt_output:false,
            // prompt_output:true] give true, and no match leaves false.
            DynamicObjectCollection outputParams = this.getModel().getDataEntity(true).getDynamicObjectCollection("out_var_configs");
            if (outputParams != null && outputParams.size() > 0) {
                DynamicObject outputParamInfo = outputParams.stream()
                    .filter(outputParam -> outputParam.get("out_var").toString().equals("prompt_output"))
                    .reduce((first, second) -> second).orElse(null);
                if (outputParamInfo != null) {
                    isJsonAnalysis = outputParamInfo.getBoolean("out_json_analysis");
                }
            }

            // Template fields override unevenly: an empty llm falls back to the form's model, but
            // an empty llmStyle or customstyle becomes "" and does not keep the form's value; for
            // example {"llm":"m1"} yields service m1, default prompt, style "" and custom style
            // "".
            if (StringUtils.isNotEmpty(templateValue) && StrUtils.isValidJSONObject(templateValue)) {
                PromptOptimizeTemplate template = JSONObject.parseObject(templateValue, PromptOptimizeTemplate.class);
                userInput = StringUtils.isNotEmpty(template.getPrompt()) ? template.getPrompt() : Constant.GaiPrompt.getTemplateDefaultPrompt();
                serviceNumber = StringUtils.isNotEmpty(template.getLlm()) ? template.getLlm() : serviceNumber;
                strLlmStyle = StringUtils.isNotEmpty(template.getLlmStyle()) ? template.getLlmStyle() : "";
                customStyle = StringUtils.isNotEmpty(template.getCustomstyle()) ? template.getCustomstyle() : "";
            }
            // Every "{{name}}" and "{{prompt}}" occurrence is replaced; commons-lang3 replace
            // returns the text unchanged when the replacement is null.
            userInput = StringUtils.replace(userInput, "{{name}}", nameOlv.getLocaleValue());
            userInput = StringUtils.replace(userInput, "{{prompt}}", input);

            // The simple-chat form receives the finished user message plus the model settings, so
            // it can run the request without reading this form.
            fsp.setCustomParam("userInput", userInput);
            fsp.setCustomParam("serviceNumber", serviceNumber);
            fsp.setCustomParam("model_style", strLlmStyle);
            fsp.setCustomParam("customstyle", customStyle);
            fsp.setCustomParam("out_json_analysis", isJsonAnalysis);
            this.getView().showForm(fsp);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        // Runs after the toolbar operation has executed; both branches only open a single-select
        // modal picker, and the copy itself happens in closedCallBack.
        if (StringUtils.equalsIgnoreCase(operateKey, TO_TEMPLATE)) {

            // Lets the user pick a template group; closedCallBack then copies the current,
            // possibly unsaved, data into a new template under that group.
            ListShowParameter lsp = new ListShowParameter();
            lsp.setBillFormId(GaiFormIdEnum.GAI_PROMPT_TEMP_GROUP.getId());
            lsp.setFormId("bos_templatetreelistf7");
            lsp.setLookUp(true);
            lsp.setShowTitle(false);
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            lsp.setMultiSelect(false);
            StyleCss inlineStyleCss = new StyleCss();
            inlineStyleCss.setHeight("700");
            inlineStyleCss.setWidth("1080");
            lsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);
            lsp.setCloseCallBack(new CloseCallBack(this, TO_TEMPLATE));
            getView().showForm(lsp);

        } else if (StringUtils.equalsIgnoreCase(operateKey, FROM_TEMPLATE)) {
            // Lists templates, passing the "enable" custom parameter with EnableEnum.YES;
            // closedCallBack clears this form's entries and loads the chosen template into them.
            ListShowParameter lsp = new ListShowParameter();
            lsp.setBillFormId(GaiFormIdEnum.GAI_PROMPT_TEMPLATE.getId());
            lsp.setFormId("bos_templatetreelistf7");
            lsp.setLookUp(true);
            lsp.setShowTitle(false);
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            lsp.setMultiSelect(false);
            lsp.setCustomParam("enable", EnableEnum.YES.getKeyStr());
            StyleCss inlineStyleCss = new StyleCss();
            inlineStyleCss.setHeight("700");
            inlineStyleCss.setWidth("1080");
            lsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);
            lsp.setCloseCallBack(new CloseCallBack(this, FROM_TEMPLATE));
            getView().showForm(lsp);

        }
    }

    @Override
    public void afterBindData(EventObject e) {

        // Builds the model list for this record's id and caches it for requiredValidate before it
        // is bound to the language_model combo.
        String id = String.valueOf(this.getModel().getValue("id"));
        List<ComboItem> comboItems = GaiFieldTypeInitUtils.createLlmComboItem("prompt", id, true);
        listTempServiceNumber = comboItems;
        ComboEdit languageModel = this.getView().getControl("language_model");
        languageModel.setComboItems(comboItems);

        // Input and output variable types use separate item lists, so output rows offer only the
        // types allowed for prompt output.
        List<ComboItem> varTypeComboItemForOutput = GaiFieldTypeInitUtils.createVarTypeComboItemForPromptOutput();
        List<ComboItem> varTypeComboItemForInput = GaiFieldTypeInitUtils.createVarTypeComboItem();
        // 参数类型
        ComboEdit varType = this.getView().getControl("var_type");
        varType.setComboItems(varTypeComboItemForInput);
        // 输出参数类型
        ComboEdit outVarType = this.getView().getControl("out_var_type");
        outVarType.setComboItems(varTypeComboItemForOutput);
        //设置输出参数
        setOutPreVar(null);
        //绑定知识库数量
        DynamicObjectCollection docs = this.getModel().getEntryEntity("prompt_repo_config");
        // Refreshes each linked repository's document count from gai_repo_info.file_total into the
        // row's doc_total, issuing one query per row.
        for (int i = 0; i < docs.size(); i++) {
            DynamicObject ddoc = docs.get(i).getDynamicObject("repoid");
            Object repoId = ddoc.getPkValue();
            DynamicObject repo = QueryServiceHelper.queryOne("gai_repo_info", "file_total",
                new QFilter[]{new QFilter("id", "=", repoId)});
            this.getModel().setValue("doc_total", repo.getInt("file_total"), i);
        }
        // Must run before setStatus, which replaces prompt_tag with the encrypted notice for
        // encrypted prompts and restores the model from this saved text.
        this.tempPromptTagContent = this.getModel().getValue("prompt_tag").toString();
        // 启动信息
        injectInfo();
        setStatus();
        // When the prompt_repo_enable parameter is not "1", the repository panel is hidden if
        // empty, or stays visible with adding disabled if rows already exist.
        if (!this.promptRepoEnable()) {
            setRepoConfigAdvVisible();
        }
        FormPulginUtil.setNumber(getModel(), (IFormView) e.getSource());
        // 锁定指定行
        this.setEntryRowLock();
    }

    /**
     * 关联知识库-集合面板
     */
    private void setRepoConfigAdvVisible() {
        // Existing links stay viewable but "tap_newrepo" is disabled, so no more can be added;
        // with no links, the whole collection panel is hidden.
        DynamicObjectCollection repoConfigDoc = this.getModel().getEntryEntity(KEY_PROMPT_REPO_CONFIG);
        if (repoConfigDoc != null && !repoConfigDoc.isEmpty()) {
            this.getView().setEnable(Boolean.FALSE, "tap_newrepo");
        } else {
            this.getView().setVisible(Boolean.FALSE, KEY_ADV_REPO_CONFIG);
        }
    }

    private boolean promptRepoEnable() {
        // Reads the parameter row named prompt_repo_enable; value_tag wins over value when
        // non-empty and only "1" enables, so value "1" with value_tag "0" returns false. Only the
        // first loaded row is consulted, and a missing row also returns false.
        DynamicObject[] configs = BusinessDataServiceHelper.load("gai_n2a_param_config", "name,value,value_tag",
            new QFilter("name", "=", "prompt_repo_enable").toArray());
        if (configs.length > 0) {
            String value = configs[0].getString("value");
            String valueTag = configs[0].getString("value_tag");
            String paramValue = kd.bos.util.StringUtils.isNotEmpty(valueTag) ? valueTag : value;
            if ("1".equalsIgnoreCase(paramValue)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Deleting an input-variable row re-sends the variable map to the playground so it stops
        // offering the removed variable.
        String name = e.getEntryProp().getName();
        switch (name) {
            case "var_configs":
                injectInfo();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Dispatches on the operation object's type: save, new entry row, delete entry row, or the
        // do-nothing buttons.
        Object source = args.getSource();
        if (source instanceof Save) {
            // isdraft records whether the model had unsaved changes when Save was triggered.
            if (this.getModel().getDataChanged()) {
                this.getModel().setValue("isdraft", true);
            } else {
                this.getModel().setValue("isdraft", false);
            }
            String prompt = this.getModel().getValue("prompt_tag").toString();
            // The summary takes the first 255 characters and only then removes line feeds, so it
            // can be shorter than 255; a 300-character prompt with 5 line feeds in its first 255
            // characters gives 250 characters. Carriage returns are not removed by this pattern.
            String promptSummary = leftSubstr(prompt, 255).replaceAll("\\n", "");
            boolean isEncrypted = (boolean) this.getModel().getValue("isencrypted");
            // 如果是加密提示词，则不对prompt赋值
            if (!isEncrypted) {
                this.getModel().setValue("prompt", promptSummary);
            }
            this.getModel().setValue("prompt_tag", prompt);
        } else if (source instanceof NewEntry) {
            String entityId = ((NewEntry) source).getEntityId();
            switch (entityId) {
                // The count includes the system_lang row, so with system_lang plus four custom
                // variables (5 rows) adding another is cancelled with a tip.
                case "var_configs":
                    // 获取所有自定义变量
                    DynamicObjectCollection customRows = this.getView().getModel().getEntryEntity("var_configs");
                    int customSize = Objects.nonNull(customRows) ? customRows.size() : 0;
                    int totalSize = customSize;
                    if (totalSize >= entry_max_size) {
                        final String message = ResManager.loadKDString("变量个数限制5个，请删除后重新添加。",
                            "GaiPromptPlugin_6", SYSTEM);
                        getView().showTipNotification(message);
                        args.setCancel(true);
                    }
                    break;
                default:
                    break;
            }
        } else if (source instanceof DeleteEntry) {
            // The deleted entry is identified by the "entryId" parameter, and the protection check
            // looks at that entry's current row.
            String entityId = (String) ((DeleteEntry) source).getParameter().get("entryId");
            switch (entityId) {
                case "out_var_configs":
                    int rowIndex = this.getModel().getEntryCurrentRowIndex("out_var_configs");
                    String currenOutVar = (String) this.getModel().getValue("out_var", rowIndex);
                    // The default output and the reasoning output rows are protected from deletion
                    // by name, compared case-insensitively.
                    if (OutPreVar.GPT_OUTPUT.getVar().equalsIgnoreCase(currenOutVar) || OutPreVar.RESONING_OUTPUT.getVar().equalsIgnoreCase(currenOutVar)) {
                        this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("默认的输出参数%s不允许删除。", "GaiPromptPlugin_8", SYSTEM), currenOutVar));
                        args.setCancel(true);
                    }
                    break;
                case "var_configs":
                    int index = this.getModel().getEntryCurrentRowIndex("var_configs");
                    String var = (String) this.getModel().getValue("var", index);
                    // system_lang must stay in the input variables; initSysLangParam relies on
                    // finding it by name.
                    if (VAR_SYSTEM_LANG.equals(var)) {
                        this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("默认的输入参数%s不允许删除。", "GaiPromptTemplatePlugin_4", SYSTEM), var));
                        args.setCancel(true);
                    }
                    break;
                default:
                    break;
            }
        } else if (source instanceof Donothing) {
            Donothing donothing = (Donothing) source;
            String operate = donothing.getOperateKey();
            if (operate.equals("expand")) {
                // Opens the large prompt editor seeded with the current prompt_tag; its close
                // result replaces prompt_tag and, when empty, queues the clearing client callback.
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(prompt_content_form);
                OpenStyle openStyle = fsp.getOpenStyle();
                openStyle.setShowType(ShowType.Modal);
                StyleCss inlineStyleCss = new StyleCss();
                inlineStyleCss.setWidth("1080");
                inlineStyleCss.setHeight("92%");
                openStyle.setInlineStyleCss(inlineStyleCss);
                fsp.setCloseCallBack(new CloseCallBack(this, prompt_content_form));
                String centent = (String) this.getModel().getValue("prompt_tag");
                fsp.setCustomParam("content", centent);
                this.getView().showForm(fsp);
            } else if (operate.equals("custom_newrepo")) {
                // The repository picker opens with the already linked repository ids preselected,
                // so its returned selection is the complete new list.
                Object[] selectedIdArr = getSelectedIdArr();
                String billFormId = "gai_repo_info";
                //打开f7弹框
                ListShowParameter lsp = new ListShowParameter();
                lsp.setShowApproved(true);
                lsp.setSelectedRows(selectedIdArr);
                lsp.setBillFormId(billFormId);
                lsp.setFormId("bos_listf7");
                lsp.getOpenStyle().setShowType(ShowType.Modal);
                lsp.setShowTitle(false);
                StyleCss inlineStyleCss = new StyleCss();
                inlineStyleCss.setHeight("700");
                inlineStyleCss.setWidth("1200");
                lsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);
                lsp.setLookUp(true);
                // The action id is the repository form id; closedCallBack handles every list
                // selection that is neither template action in its final branch, which replaces
                // all repository rows.
                lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), billFormId));
                this.getView().showForm(lsp);
            } else if (operate.equalsIgnoreCase(AI_GENERATE)) {
                optimizePrompt();
            } else if (operate.equals("advanced_style")) {
                showCustomStyle();
            }
        }
    }

    private void showCustomStyle() {
        if (this.requiredValidate()) {
            // Passes model, current style and stored custom style; the "gai_prompt_style_callback"
            // result sets model_style to CUSTOM and stores the returned JSON in customstyle.
            String strStyle = this.getModel().getValue("model_style").toString();
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("gai_prompt_style");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            String serviceNumber = (String) this.getModel().getValue("language_model");
            String customStyle = (String) this.getModel().getValue("customstyle");
            formShowParameter.setCustomParam("serviceNumber", serviceNumber);
            formShowParameter.setCustomParam("llmStyle", strStyle);
            formShowParameter.setCustomParam("customstyle", customStyle);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "gai_prompt_style_callback"));
            this.getView().showForm(formShowParameter);
        }
    }

    private boolean requiredValidate() {
        // Checks run in order, name, then model selected, then model present in the cached combo
        // list, and the first failure shows its tip and returns false; a null cached list lets a
        // selected model pass.
        OrmLocaleValue nameOlv = (OrmLocaleValue) this.getModel().getValue("name");
        String serviceNumber = (String) this.getModel().getValue("language_model");
        if (StringUtils.isEmpty(nameOlv.getLocaleValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写名称。",
                "GaiPromptPlugin_4", SYSTEM));
            return false;
        } else if (StringUtils.isEmpty(serviceNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择语言模型。",
                "GaiPromptPlugin_5", SYSTEM));
            return false;
        } else if (listTempServiceNumber != null) {
            boolean isExists = false;
            for (ComboItem comboItem : listTempServiceNumber) {
                if (comboItem.getValue().equals(serviceNumber)) {
                    isExists = true;
                    break;
                }
            }
            if (isExists) {
                return true;
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("语言模型对应的算法服务不存在。",
                    "GaiPromptTemplatePlugin_2", SYSTEM));
                return false;
            }
        }
        return true;
    }

    /**
     * 获取选择的知识库
     */
    private Object[] getSelectedIdArr() {
        // Returns an empty array when the entry collection is null; otherwise one primary key per
        // row, in row order, taken from each row's repoid object.
        Object[] pkArr = new Object[0];
        DynamicObjectCollection selectedDoc = this.getModel().getDataEntity(true)
            .getDynamicObjectCollection("prompt_repo_config");
        if (selectedDoc != null) {
            pkArr = new Object[selectedDoc.size()];
            for (int i = 0; i < selectedDoc.size(); i++) {
                DynamicObject doc = selectedDoc.get(i);
                pkArr[i] = doc.getDynamicObject("repoid").getPkValue();
            }
        }
        return pkArr;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first change record is examined; a null first record skips all handling,
        // including injectInfo.
        ChangeData[] changeData = e.getChangeSet();
        if (changeData[0] == null) {
            return;
        }
        Object newValue = changeData[0].getNewValue();
        switch (key) {
            // var_name changes only break, so they reach the injectInfo call after the switch and
            // refresh the playground's variable labels.
            case "var_name":
                break;
            case "var":
                // A duplicate name removes the whole edited row rather than reverting the value;
                // with rows a (seq 1) and b (seq 2), changing row 1 to "a" matches row 0 and
                // deletes row 1. A unique name continues to injectInfo.
                if (!checkVarWithPropertyChanged(changeData[0])) {
                    this.getModel().deleteEntryRow("var_configs", changeData[0].getRowIndex());
                    this.getView().showTipNotification(
                        ResManager.loadKDString("变量不可重复，请重新输入。", "GaiPromptTemplatePlugin_5", SYSTEM));
                    return;
                }
                break;
            case "out_var":
                // Each output name is checked against the pattern and for repeats; the first
                // failing row is removed directly from the collection, the default output row and
                // locks are re-applied, and the method returns at once, so at most one row is
                // removed per change.
                DynamicObjectCollection outEntrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("out_var_configs");
                if (Objects.nonNull(outEntrys)) {
                    Set<String> outVarSet = new HashSet<>(outEntrys.size());
                    Pattern pattern = Pattern.compile(regex);
                    for (DynamicObject out : outEntrys) {
                        String outVar = out.getString("out_var");
                        if (checkVar(true, pattern, outVarSet, outVar)) {
                            outEntrys.remove(out);
                            this.setOutPreVar(null);
                            this.getView().updateView("out_var_configs");
                            return;
                        }
                    }
                    int rowIndex = this.getModel().getEntryCurrentRowIndex("out_var_configs");
                    String currenOutVar = (String) this.getModel().getValue("out_var", rowIndex);
                    // When the edited row becomes the default output, its json-analysis switch,
                    // which afterAddRow disabled for new rows, is enabled again.
                    if(OutPreVar.GPT_OUTPUT.getVar().equalsIgnoreCase(currenOutVar)) {
                        this.getView().setEnable(Boolean.TRUE, rowIndex, "out_json_analysis");
                    }
                }
                return;
            case "language_model":
                updateModel(newValue);
                return;
            case "model_style":
                // Selecting the custom style opens the style dialog only while isChanged is true;
                // the dialog's own callback sets isChanged to false before setting CUSTOM, so that
                // change lands in the else branch, clears customstyle and sets isChanged back to
                // true, after which the callback writes the new customstyle.
                if (newValue.toString().toLowerCase().equals(LlmStyle.CUSTOM.getValue()) && isChanged) {
                    showCustomStyle();
                } else {
                    this.getModel().setValue("customstyle", null);
                    isChanged = true;
                }
                return;
            default:
                return;
        }
        injectInfo();
    }

    private void updateModel(Object newValue) {
        // A null new value leaves the output rows and style untouched.
        if (newValue != null) {
            List<Map> servicesCache = GaiFieldTypeInitUtils.getServicesCache();
            DynamicObject dataEntity = getModel().getDataEntity(true);
            boolean hasResoningOutput = false;
            if (servicesCache != null && !servicesCache.isEmpty()) {
                // Finds the cached service whose "number" equals the selected model; its
                // "modelTags" JSON array decides whether the model produces reasoning output.
                Optional<Map> firstMap = servicesCache.stream()
                    .filter(map -> map.get("number").equals(newValue)).findFirst();
                if (firstMap.isPresent()) {
                    Object modelTags = firstMap.get().get("modelTags");
                    if (modelTags != null) {
                        JSONArray jsonArray = JSON.parseArray(modelTags.toString());
                        if (jsonArray != null && !jsonArray.isEmpty()) {
                            for (Object arr : jsonArray) {
                                String tagKey = ((JSONObject) arr).getString("tagKey");
                                // Any tagKey containing the reasoning-content tag key counts, so
                                // hasResoningOutput becomes true even when the reasoning row
                                // already exists and nothing is added.
                                if (tagKey.contains(ModelTagEnum.REASONING_CONTENT.getTagKey())) {
                                    hasResoningOutput = true;
                                    DynamicObjectCollection coll = dataEntity
                                        .getDynamicObjectCollection("out_var_configs");
                                    Optional<DynamicObject> first = coll.stream()
                                        .filter(obj -> OutPreVar.RESONING_OUTPUT.getVar()
                                            .equals(obj.getString("out_var")))
                                        .findFirst();
                                    if (!first.isPresent()) {
                                        // The reasoning row is built directly on the entry
                                        // property's collection with json analysis off, then
                                        // written back, so no row-added event runs for it.
                                        DynamicObject billObj = this.getModel().getDataEntity(true);
                                        EntryProp entryProp = (EntryProp) getModel()
                                            .getDataEntityType().getProperties()
                                            .get("out_var_configs");
                                        DynamicObjectCollection rows = (DynamicObjectCollection) entryProp
                                            .getValue(billObj);
                                        EntryType entryType = (EntryType) entryProp.getItemType();
                                        DynamicObject row = new DynamicObject(entryType);
                                        row.set("out_var", OutPreVar.RESONING_OUTPUT.getVar());
                                        row.set("out_var_name", ResManager.loadKDString("推理过程输出",
                                            "OutPreVar_1", "ai-gai-core"));
                                        row.set("out_var_type",
                                            OutPreVar.RESONING_OUTPUT.getType().getType());
                                        row.set("out_json_analysis", 0);
                                        rows.add(row);
                                        entryProp.setValue(billObj, rows);
                                        // The new last row gets all four fields locked, then
                                        // setOutPreVar re-applies the per-kind locks to every row
                                        // before the grid is refreshed.
                                        this.getView().setEnable(false, rows.size() - 1,
                                            "out_var", "out_var_name", "out_var_type",
                                            "out_json_analysis");
                                        this.setOutPreVar(rows);
                                        this.getView().updateView("out_var_configs");
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Models without the reasoning tag lose any existing reasoning output row.
            if (!hasResoningOutput) {
                removeOutPutParam(dataEntity);
            }

            // Every model change resets the style to balanced.
            this.getModel().setValue("model_style", LlmStyle.BALANCE);
        }
    }

    /**
     * 切换时无推理内容输出类型，删除，有则不删除
     */
    private void removeOutPutParam(DynamicObject dataEntity) {
        // Only the first reasoning output row is looked for; it is deleted through the model so
        // the grid stays in sync, and an empty or null entry returns early.
        DynamicObjectCollection outputDoc = dataEntity.getDynamicObjectCollection("out_var_configs");
        int resoningIndex = -1;
        if (outputDoc == null || outputDoc.isEmpty()) {
            return;
        }
        for (int i = 0; i < outputDoc.size(); i++) {
            DynamicObject outputDo = outputDoc.get(i);
            String varKey = outputDo.getString("out_var");
            if (OutPreVar.RESONING_OUTPUT.getVar().equals(varKey)) {
                resoningIndex = i;
                break;
            }
        }
        if (resoningIndex >= 0) {
            getModel().deleteEntryRow("out_var_configs", resoningIndex);
            this.getView().updateView("out_var_configs");
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        String fieldName = e.getKey();
        // Runs before the chosen model is posted; a value missing from the AICC instance list is
        // cancelled, the field is redrawn with its old value, and a confirm box explains that the
        // model needs configuring.
        if ("language_model".equals(fieldName)) {
            String language_model = (String) e.getValue();
            List<String> instanceList = AiccService.getAiccInstanceList();
            if (!instanceList.contains(language_model)) {
                this.getView().updateView(fieldName);
                e.setCancel(true);
                final String message = ResManager.loadKDString("未配置语言模型，请进入【Agent平台】-【配置中心】-【模型服务】列表中配置模型API参数。",
                    "GaiPromptTemplatePlugin_0", SYSTEM);
                getView().showConfirm(message, MessageBoxOptions.OK);
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Newly added output rows start with json analysis disabled; propertyChanged re-enables it
        // only when the row's out_var becomes the default output.
        String name = e.getEntryProp().getName();
        switch (name) {
            case "out_var_configs": {
                RowDataEntity[] rows = e.getRowDataEntities();
                for (RowDataEntity row : rows) {
                    int rowIndex = row.getRowIndex();
                    this.getView().setEnable(false, rowIndex, "out_json_analysis");
                }
                break;
            }
            default:
                break;

        }
    }

    /**
     * 启动信息
     */
    private void injectInfo() {
        // Builds var-to-name pairs, skipping rows where either is empty; a repeated var keeps the
        // last row's name. The size given to the map is only an initial capacity hint.
        Map<String, String> varMap = new HashMap<>(entry_max_size);
        DynamicObjectCollection custVars = this.getModel().getEntryEntity("var_configs");
        if (Objects.nonNull(custVars)) {
            for (DynamicObject custVar : custVars) {
                String var = custVar.getString("var");
                String varName = custVar.getString("var_name");
                if (StringUtils.isNotEmpty(var) && StringUtils.isNotEmpty(varName)) {
                    varMap.put(var, varName);
                }
            }
        }
        // The map goes to the playground control first and the prompt context is reset afterwards,
        // so the next test run starts without the old conversation.
        Map<String, Object> sendVarMapData = ResultVoHelper.buildInjectInfo(varMap);
        sendCustom(sendVarMapData); // 发送数据到js端
        GaiUtils.newContextInPrompt(getView()); // 清空上下文对象 
    }

    private void setOutPreVar(DynamicObjectCollection outVars) {
        // A null argument means read the current out_var_configs entry from the model.
        if (outVars == null) {
            outVars = this.getModel().getEntryEntity("out_var_configs");
        }
        if (outVars == null || outVars.isEmpty()) {
            // On an empty entry the single created row is index 0; it becomes the default output
            // with json analysis off, and only its name, label and type fields are locked.
            this.getModel().batchCreateNewEntryRow("out_var_configs", 1);
            this.getModel().setValue("out_var", OutPreVar.GPT_OUTPUT.getVar(), 0);
            this.getModel().setValue("out_var_name", ResManager.loadKDString("默认输出",
                "OutPreVar_0", "ai-gai-core"), 0);
            this.getModel().setValue("out_var_type", OutPreVar.GPT_OUTPUT.getType().getType(), 0);
            this.getModel().setValue("out_json_analysis", 0, 0);
            this.getView().setEnable(false, 0, "out_var", "out_var_name", "out_var_type");
            this.getView().updateView("out_var_configs");
        } else {
            // Locks per row: the default output keeps json analysis editable, the reasoning output
            // has all four fields locked, and any custom output has only json analysis locked;
            // names are compared case-insensitively.
            for (int i = 0; i < outVars.size(); i++) {
                List<String> list = new ArrayList<>();
                String outVar = outVars.get(i).getString("out_var");
                if (OutPreVar.GPT_OUTPUT.getVar().equalsIgnoreCase(outVar)) {
                    list.add("out_var");
                    list.add("out_var_name");
                    list.add("out_var_type");

                } else if (OutPreVar.RESONING_OUTPUT.getVar().equalsIgnoreCase(outVar)) {
                    list.add("out_var");
                    list.add("out_var_name");
                    list.add("out_var_type");
                    list.add("out_json_analysis");
                } else {
                    list.add("out_json_analysis");
                }

                this.getView().setEnable(false, i, list.toArray(new String[0]));
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        switch (evt.getItemKey()) {
            // Runs before the save operation: the service name is looked up from aicc_service by
            // the model number, then variables, output rows and repository types are validated,
            // and any failure cancels the save.
            case bar_save: {
                IBillModel billModel = (IBillModel) this.getModel();
                DynamicObject dynamicObject = billModel.getDataEntity();
                String serviceNumber = dynamicObject.getString("language_model");
                QFilter qFilter = new QFilter("number", "=", serviceNumber);
                DynamicObject serviceObject = BusinessDataServiceHelper.loadSingle(aiccService, "number,name",
                    new QFilter[]{qFilter});
                // When no service matches the number, service_name keeps its previous value.
                if (serviceObject != null) {
                    String serviceName = serviceObject.getString("name");
                    dynamicObject.set("service_name", serviceName);
                }
                // checkVarAll returns true when it finds a problem, so true here means cancel.
                if (checkVarAll(true)) {
                    evt.setCancel(true);
                    return;
                }
                DynamicObjectCollection outEntrys = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("out_var_configs");
                if (Objects.nonNull(outEntrys) && outEntrys.size() == 0) {
                    final String message = ResManager.loadKDString("输出变量至少配置一个。",
                        "GaiPromptTemplatePlugin_7", SYSTEM);
                    getView().showTipNotification(message);
                    evt.setCancel(true);
                    return;
                }
                if (!checkRepo()) {
                    evt.setCancel(true);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    private boolean checkRepo() {
        // Only rows with both a repository and a type take part; the first such row sets the
        // expected type and any later different type fails. Types [A, empty, A, B] fail at B, and
        // an empty entry passes.
        DynamicObjectCollection repoEntrys = this.getModel().getDataEntity(true)
            .getDynamicObjectCollection("prompt_repo_config");
        if (repoEntrys == null || repoEntrys.isEmpty()) {
            return true;
        }
        String firstRepoType = "";
        for (DynamicObject repo : repoEntrys) {
            String type = repo.getString("repotype");
            if (repo.getDynamicObject("repoid") == null || StringUtils.isEmpty(type)) {
                continue;
            }
            if (StringUtils.isBlank(firstRepoType)) {
                firstRepoType = type;
            } else if (!firstRepoType.equals(type)) {
                final String message = ResManager.loadKDString("请关联同类型的知识库。",
                    "GaiPromptTemplatePlugin_8", SYSTEM);
                getView().showTipNotification(message);
                return false;
            }
        }
        return true;
    }

    /**
     * 校验输入变量
     */
    private boolean checkVarAll(boolean showTop) {
        // 获取所有自定义变量
        DynamicObjectCollection customRows = this.getModel().getEntryEntity("var_configs");
        // Stops at the first invalid or duplicate name and returns true for a problem, false when
        // every row passes.
        int customSize = Objects.nonNull(customRows) ? customRows.size() : 0;
        Set<String> varSet = new HashSet<>(customSize);

        Pattern pattern = Pattern.compile(regex);
        if (Objects.nonNull(customRows)) {
            for (DynamicObject row : customRows) {
                String varValue = row.getString("var");
                if (checkVar(showTop, pattern, varSet, varValue)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean checkVar(boolean showTop, Pattern pattern, Set<String> varSet, String varValue) {
        // Returns true for a problem: a name failing the pattern, with an empty-name tip or a
        // bad-characters tip, or a name already in varSet. Names like "a b" fail the pattern; a
        // second "a" is a duplicate.
        boolean status = !pattern.matcher(varValue).find();
        if (status) {
            if (showTop) {
                String message = ResManager.loadKDString("变量只能输入英文字母、数字和下划线，请重新输入。",
                    "GaiPromptTemplatePlugin_6", SYSTEM);
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(varValue)) {
                    message = ResManager.loadKDString("变量不能为空，请输入。",
                        "GaiPromptTemplatePlugin_10", SYSTEM);
                }
                getView().showTipNotification(message);
            }
            return true;
        }
        if (varSet.contains(varValue)) {
            if (showTop) {
                String message = ResManager.loadKDString("变量不可重复，请重新输入。",
                    "GaiPromptTemplatePlugin_5", SYSTEM);
                getView().showTipNotification(message);
            }
            return true;
        }
        // Only valid names enter the set, so the caller's set accumulates across rows to detect
        // repeats.
        varSet.add(varValue);
        return false;
    }

    private boolean checkVarWithPropertyChanged(ChangeData changeData) {
        // Returns false when another row already holds the new value; an empty or null entry
        // counts as valid.
        DynamicObjectCollection varConfigs = this.getModel().getEntryEntity("var_configs");
        if (varConfigs == null || varConfigs.isEmpty()) {
            return true;
        }
        Object newValue = changeData.getNewValue();
        for (DynamicObject varConfig : varConfigs) {
            // Converts the 1-based seq into the 0-based row index to compare with the change's
            // row, so the edited row's own value is not counted as a duplicate.
            int row = varConfig.getInt("seq") - 1;
            String var = varConfig.getString("var");
            if (StringUtils.equals(var, String.valueOf(newValue))) {
                if (changeData.getRowIndex() != row) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        e.getKey();
        String eventArgs = e.getEventArgs();
        String eventName = e.getEventName();
        // Every event is first answered by invokeCustom and that reply is sent before any
        // event-specific handling below.
        Map<String, Object> resp = invokeCustom(this.getView(), eventName, eventArgs);
        sendCustom(resp);

        switch (eventName) {
            case getChatInfo: {
                StringBuilder msg = new StringBuilder();
                boolean configSus = true;
                DynamicObject prampt = this.getModel().getDataEntity(true);
                String number = prampt.getString("number");
                long pkValue = prampt.getLong("id");
                // The source column is recorded before validation, so it runs even when required
                // fields are missing.
                LlmService.addAiccSourceColumn(SourceCodeEnum.PROMPT, pkValue, number);
                // Each missing field label is appended, separated by "、" after the first one, and
                // the "cannot be empty" suffix is added once at the end; with number and name
                // empty both labels appear in a single tip.
                if (StringUtils.isEmpty(number)) {
                    if (StringUtils.isNotEmpty(msg)) {
                        msg.append("、");
                    }
                    msg.append(ResManager.loadKDString("编码", "GaiPromptTemplatePlugin_15173846", SYSTEM));
                    configSus = false;
                }
                String name = prampt.getString("name");
                if (StringUtils.isEmpty(name)) {
                    if (StringUtils.isNotEmpty(msg)) {
                        msg.append("、");
                    }
                    msg.append(ResManager.loadKDString("名称", "GaiPromptTemplatePlugin_15173847", SYSTEM));
                    configSus = false;
                }
                String languageModel = prampt.getString("language_model");
                if (StringUtils.isEmpty(languageModel)) {
                    if (StringUtils.isNotEmpty(msg)) {
                        msg.append("、");
                    }
                    msg.append(ResManager.loadKDString("语言模型", "GaiPromptTemplatePlugin_15173848", SYSTEM));
                    configSus = false;
                }
                String modelStyle = prampt.getString("model_style");
                if (StringUtils.isEmpty(modelStyle)) {
                    if (StringUtils.isNotEmpty(msg)) {
                        msg.append("、");
                    }
                    msg.append(ResManager.loadKDString("模型风格", "GaiPromptTemplatePlugin_15173849", SYSTEM));
                    configSus = false;
                }

                String customStyle = prampt.getString("customstyle");
                String promptStr = prampt.getString("prompt_tag");
                if (StringUtils.isNotEmpty(msg.toString())) {
                    msg.append(ResManager.loadKDString("不能为空", "GaiPromptTemplatePlugin_15173850", SYSTEM));
                    this.getView().showTipNotification(msg.toString());
                }
                // Variable and output checks show their own tips and only clear configSus.
                if (checkVarAll(true)) {
                    configSus = false;
                }
                DynamicObjectCollection outEntrys = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("out_var_configs");
                if (Objects.nonNull(outEntrys) && outEntrys.size() == 0) {
                    final String message = ResManager.loadKDString("输出变量至少配置一个。",
                        "GaiPromptTemplatePlugin_7", SYSTEM);
                    getView().showTipNotification(message);
                    configSus = false;
                }
                // The chat info is sent even when configSus is false, so the playground receives
                // the settings together with the flag saying whether they are complete.
                Map<String, Object> resultMap = ResultVoHelper.buildGetChatInfo(languageModel, modelStyle, customStyle, promptStr, configSus);
                sendCustom(resultMap);
                break;
            }
            default:
                break;
        }
    }

    private void sendCustom(Map<String, Object> resp) {
        // The control may be absent; sending is then skipped.
        CustomControl ctrl = (CustomControl) this.getControl("gai_gpt_playground");
        if (ctrl != null) {
            ctrl.setData(resp);
        }
    }

    /**
     * 对js管控请求的响应数据
     */
    private Map<String, Object> invokeCustom(IFormView formView, String eventName, String eventArgs) {
        logger.info("customEventName:{} {}", eventName, System.currentTimeMillis());
        // valueOf throws IllegalArgumentException for a name that is no constant, so unknown event
        // names fail here.
        RequestActionType requestActionType = RequestActionType.valueOf(eventName);
        JSONObject requestData = JSONObject.parseObject(eventArgs);
        Map<String, Object> resultMap = new HashMap<>();
        //请求中未带会话id时，从缓存中获取
        String chatSessionId = requestData.getString("id");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(chatSessionId) && !kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(requestActionType.name(), RequestActionType.newChat.name())) {
            chatSessionId = getChatSessionId();
        }
        Context context = null;
        switch (requestActionType) {
            case initial:
                // The session id is read after the context reset, so the reply carries whatever id
                // the page cache holds at that point; the user's agreement status is added before
                // building the reply.
                GaiUtils.newContextInPrompt(getView());
                chatSessionId = getChatSessionId();
                GaiInitConfig gaiInitConfig = new GaiInitConfig(Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, SLIDEENV.PLAYGROUND, chatSessionId, null, null);
                GaiUtils.setUserAgree(gaiInitConfig, RequestContext.get().getCurrUserId());
                resultMap = ResultVoHelper.buildInitial(gaiInitConfig);
                break;
            case newChat: {
                // Creates a new context and answers with its session id, echoing the request's
                // timestamp when present.
                GaiUtils.newContextInPrompt(getView()); //新建上下文
                chatSessionId = getChatSessionId();
                context = FlowCacheData.getContext(chatSessionId);
                JSONObject dataJo = new JSONObject();
                String timestamp = requestData.getString("timestamp");
                if (StringUtils.isNotEmpty(timestamp)) {
                    dataJo.put("timestamp", timestamp);
                }
                dataJo.put("id", chatSessionId);
                resultMap = ResultVoHelper.buildResult(ResultActionType.newChat.name(), dataJo, context);
                break;
            }

            case preview: {
                // The whole request body is re-parsed as a context item and previewed; resultMap
                // stays empty.
                ContextData.Item item = JSON.parseObject(String.valueOf(requestData), ContextData.Item.class);
                AbstractGaiAssistantPlugin.preview(this.getView(), item);
                break;
            }
            case playgroundChat: {
                // Clears any earlier cancel flag so a stopped stream does not cancel this run.
                FlowCacheData.clearCache(chatSessionId, "flowCancelled"); // 清空取消标志
                context = FlowCacheData.getContext(chatSessionId); // 获取上下文信息 
                boolean stream = requestData.getBoolean("stream");
                String promptTemplate = requestData.getString("promptTemplate");
                // Settings come from the unsaved form data, so tests reflect edits that have not
                // been saved.
                DynamicObject promptInfo = this.getModel().getDataEntity(true); //取未保存提示词
                boolean isEncrypted = (boolean) this.getModel().getValue("isencrypted");
                // Encrypted prompts never send the request's template; the real text cached by
                // setStatus is used instead.
                if (isEncrypted) {
                    promptTemplate = this.getView().getPageCache().get(key_prompt_encrypted_context);
                } //加密情况下使用缓存中未加密提示词
                String input = requestData.getString("input");
                String serviceNumber = requestData.getString("llm");
                Map<String, Object> service = AiccService.queryLlmAiccService(serviceNumber);
                // A missing service throws before the try block, so this error leaves invokeCustom
                // instead of becoming an error map.
                if (service == null || service.isEmpty()) {
                    String msg = ResManager.loadKDString("语言模型对应的算法服务不存在。",
                        "GaiPromptTemplatePlugin_2", SYSTEM);
                    throw new KDBizException(msg);
                }
                // The service's "llm" entry names the model; when empty, the service number itself
                // is parsed.
                String llmNumber = (String) service.get("llm");
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(llmNumber)) {
                    llmNumber = serviceNumber;
                }
                LLM llm = LLM.parse(llmNumber);
                LlmStyle llmStyle = LlmStyle.parse(requestData.getString("llmStyle"));
                String customStyle = "";
                // The custom style text is taken only when the requested style is CUSTOM.
                if (llmStyle == LlmStyle.CUSTOM) {
                    customStyle = requestData.getString("llmCustomStyle");
                }
                Map<String, String> variableMap = GaiUtils.toMap(requestData.getJSONObject("variableMap"));
                DynamicObjectCollection repos = promptInfo.getDynamicObjectCollection("prompt_repo_config");
                List<Long> repoIds = new ArrayList<>(repos.size());
                for (DynamicObject repoRow : repos) {
                    DynamicObject repo = repoRow.getDynamicObject("repoid");
                    repoIds.add((Long) repo.getPkValue());
                }
                // remembercount is converted with intValue, which truncates any fraction.
                BigDecimal count = promptInfo.getBigDecimal("remembercount");
                Prompt prompt = new Prompt();
                prompt.setId((Long) this.getModel().getValue("id"));
                prompt.setLlm(llm);
                prompt.setServiceNumber(serviceNumber);
                prompt.setLlmStyle(llmStyle);
                prompt.setCustomStyle(customStyle);
                prompt.setPrompt(promptTemplate);
                prompt.setRemembercount(count.intValue());
                prompt.setRepoIds(repoIds);
                final String outmessage = ResManager.loadKDString("默认输出",
                    "GaiPromptTemplatePlugin_1", SYSTEM);
                // Only the last row named "prompt_output" is passed on, as a single string output
                // with its json-analysis flag; without such a row no output list is set.
                DynamicObjectCollection outputParams = promptInfo.getDynamicObjectCollection("out_var_configs");
                if (outputParams != null && outputParams.size() > 0) {
                    DynamicObject outputParamInfo = outputParams.stream()
                        .filter(outputParam -> outputParam.get("out_var").toString().equals("prompt_output"))
                        .reduce((first, second) -> second).orElse(null);
                    if (outputParamInfo != null) {
                        prompt.setPromptOutVarList(Collections.singletonList(
                            new PromptOutVar("prompt_output", outmessage, OutFieldType.STRING.getType(), outputParamInfo.getBoolean("out_json_analysis"))));
                    }
                }

                prompt.setCreateTime((Date) this.getModel().getValue("createtime"));
                try {
                    Result result = sendAsync(input, prompt, stream, variableMap);
                    // A FAKE_OK result becomes an error map with the LLM error code; any other
                    // result leaves resultMap empty because output reaches the playground through
                    // the callback message.
                    if (result.getErrorCode().equals(Errors.FAKE_OK)) {
                        resultMap = ResultVoHelper.buildFakeErrMsg(Errors.getLLM_ERROR().getCode(), result.getErrorCode().getMessage(), null);
                    }
                    break;
                } catch (Exception e) {
                    logger.error("GaiPrompt错误", e);
                    // Business exceptions keep their own code and message; anything else is
                    // reported with the LLM error code and the exception text.
                    if (e instanceof KDBizException) {
                        IPageCache chatSessionInfo = this.getView().getPageCache();
                        chatSessionId = chatSessionInfo.get("chatSessionId");
                        String errorCode = ((KDBizException) e).getErrorCode().getCode();
                        String message = ((KDBizException) e).getErrorCode().getMessage();
                        resultMap = ResultVoHelper.buildErrMsg(errorCode, message, chatSessionId, context);
                        break;
                    } else {
                        resultMap = ResultVoHelper.buildErrMsg(Errors.getLLM_ERROR().getCode(), e.getMessage(), chatSessionId, context);
                        break;
                    }
                }
            }

            case stopStream: {
                String taskId = requestData.getString("taskId");
                // Stops the stream identified by the request's taskId within the current session
                // context, using flow id 0, and logs the handler's result as JSON.
                context = FlowCacheData.getContext(chatSessionId);
                StopStreamMessage stopStreamMessage = new StopStreamMessage();
                stopStreamMessage.setTaskId(taskId);
                stopStreamMessage.setFlowId(0L);
                Result result = HandlerFactory.runHandler(context, stopStreamMessage); // 发送message
                final String message = ResManager.loadKDString("提示词测试关闭流信息输出:{}。",
                    "GaiPromptTemplatePlugin_9", SYSTEM);
                logger.info(message, JsonUtil.toJson(result));
                break;
            }
            case showAgreement: {
                // When a signature is still needed, the sign page is shown instead of the
                // agreement; its result returns as "privacySign".
                if (this.agreementSignProvider.needSign()) {
                    this.agreementSignProvider.showSignPage(this.getView(), this.getPluginName());
                    break;
                }
                // The "showAgreement" page cache flag prevents opening a second agreement form;
                // closedCallBack removes it whenever a non-list dialog closes.
                String pageId = this.getView().getPageCache().get("showAgreement");
                if (StringUtils.isNotEmpty(pageId)) {
                    break;
                }
                this.getView().getPageCache().put("showAgreement", "true");
                final FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("gai_privacy_agreement");
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setCloseCallBack(new CloseCallBack(this, "agreementClose"));
                fsp.setCustomParam("agreementType", "userAgreement");
                this.getView().showForm(fsp);
            }
            default:
                resultMap = new HashMap<>();
                break;
        }
        return resultMap;
    }

    private String getChatSessionId() {
        // Returns null when no session id has been cached yet.
        return this.getView().getPageCache().get("chatSessionId");
    }

    /**
     * @param stream    是否流式输出
     * @param varParams 自定义变量
     */
    private Result sendAsync(String input, Prompt prompt, boolean stream, Map<String, String> varParams) {
        // The user input is stored as a USER message in the session before the handler runs, and
        // the callback message directs parsed output to the playground control.
        IPageCache chatSessionInfo = this.getView().getPageCache();
        String chatSessionId = chatSessionInfo.get("chatSessionId");
        PromptTestCallbackMessage callbackMessage = new PromptTestCallbackMessage("gai_gpt_playground");
        callbackMessage.setChatSessionId(chatSessionId);
        callbackMessage.setParseOutput(true);
        LLMMessage llmMessage = new LLMMessage();
        llmMessage.setCallbackMessage(callbackMessage);
        llmMessage.setUserInput(input);
        llmMessage.setPrompt(prompt);
        llmMessage.setStream(stream);
        llmMessage.setParamMap(varParams);
        MessageService.insertMessage(chatSessionId, input, "", null,
            null, ChatMessageTypeEnum.USER, EnableEnum.NO);
        return HandlerFactory.runHandler(FlowCacheData.getContext(chatSessionId), llmMessage);
    }

    private void setStatus() {
        // Encrypted, preset and view-only records are handled cumulatively: each adds locks, and
        // view mode adds the most.
        boolean isEncrypted = (boolean) this.getModel().getValue("isencrypted");
        boolean isPreset = (boolean) this.getModel().getValue("ispreset");
        boolean isView = this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW;
        // 当是加密提示词时，锁定部分操作
        if (isEncrypted) {
            // Caches the real text, shows the encrypted notice in both fields, then restores the
            // model's prompt_tag from tempPromptTagContent without redrawing, so the view keeps
            // the notice while the model keeps the text.
            String promptInfo = this.getModel().getDataEntity(true).getString("prompt_tag");
            this.getView().getPageCache().put(key_prompt_encrypted_context, promptInfo);
            this.getModel().setValue("prompt", ResManager.loadKDString("该提示词已被加密",
                "GaiPromptTemplatePlugin_3", SYSTEM));
            this.getModel().setValue("prompt_tag", ResManager.loadKDString("该提示词已被加密",
                "GaiPromptTemplatePlugin_3", SYSTEM));
            this.getView().updateView("prompt");
            this.getView().updateView("prompt_tag");
            this.getModel().setValue("prompt_tag", this.tempPromptTagContent);
        }
        // Locks the entry toolbars, the editor extensions and repository creation; view mode also
        // locks saving, the template buttons and the optimize controls.
        if (isEncrypted || isPreset || isView) {
            this.getView().setEnable(Boolean.FALSE,
                "newentry_cus", "deleteentry_cus", "moveentryup_cus", "moveentrydown_cus",
                "newentry_out", "deleteentry_out", "moveentryup_out", "moveentrydown_out",
                "advconbaritemap2", // 编写区扩展
                "tap_newrepo", // 创建引用
                "advconbaritemap3", //扩展条目
                "advconbaritemap4",
                "advconbaritemap5"
            );
            if (isView) {
                this.getView().setEnable(Boolean.FALSE,
                    "fromtemplate", //从模板调用
                    "lab_advanced",// 高级配置
                    "buttonap1", //高级配置
                    "labelap1", //高级配置
                    "vectorapoptimize", //智能生成
                    "baritemap1", // 调用模板
                    "baritemap", // 保存到模板
                    "bar_save", // 保存
                    "flexoptimize", //智能生成
                    "vectorap" //智能生成
                );
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // Every list picker returns a row collection; these branches end with return, so only
        // other dialogs reach the agreement flag cleanup below.
        if (returnData instanceof ListSelectedRowCollection) {
            if (TO_TEMPLATE.equals(actionId)) {
                ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
                if (!listSelectedRowCollection.isEmpty()) {
                    ListSelectedRow listSelectedRow = listSelectedRowCollection.get(0);
                    // The selected group id is used to copy the current unsaved data into a new
                    // template, which copy2PromptOrTemplate saves and opens.
                    long templateGroupId = (long) listSelectedRow.getPrimaryKeyValue();
                    DynamicObject promptDo = this.getModel().getDataEntity(true);
                    this.copy2PromptOrTemplate(promptDo, GaiFormIdEnum.GAI_PROMPT_TEMPLATE, templateGroupId);
                }
            } else if (FROM_TEMPLATE.equals(actionId)) {
                ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
                if (!listSelectedRowCollection.isEmpty()) {
                    // The three entries are cleared first because copy2PromptOrTemplate appends
                    // rows instead of replacing them.
                    this.getModel().deleteEntryData("var_configs");
                    this.getModel().deleteEntryData("out_var_configs");
                    this.getModel().deleteEntryData(KEY_PROMPT_REPO_CONFIG);
                    ListSelectedRow listSelectedRow = listSelectedRowCollection.get(0);
                    Object templatePk = listSelectedRow.getPrimaryKeyValue();
                    DynamicObject templateDo = BusinessDataServiceHelper.loadSingle(templatePk,
                        GaiFormIdEnum.GAI_PROMPT_TEMPLATE.getId());
                    // Group 0 makes the copy clear the group field on this prompt.
                    this.copy2PromptOrTemplate(templateDo, GaiFormIdEnum.GAI_PROMPT, 0L);
                }
            } else {
                ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
                if (!listSelectedRowCollection.isEmpty()) {
                    // Collects the selected ids in selection order; existing repository rows are
                    // removed before the new ones are added.
                    Object[] idArr = new Object[listSelectedRowCollection.size()];
                    for (int i = 0; i < listSelectedRowCollection.size(); i++) {
                        ListSelectedRow listSelectedRow = listSelectedRowCollection.get(i);
                        idArr[i] = listSelectedRow.getPrimaryKeyValue();
                    }
                    //先删除再添加
                    this.getModel().deleteEntryData("prompt_repo_config");
                    if (idArr != null && idArr.length > 0) {
                        String billFormId = "gai_repo_info";
                        DynamicObject[] doArr = BusinessDataServiceHelper.load(idArr,
                            BusinessDataServiceHelper.newDynamicObject(billFormId).getDynamicObjectType());
                        if (doArr != null && doArr.length > 0) {
                            // Loaded objects are reordered into selection order by matching id
                            // strings; selection [7, 3] with load order [3, 7] gives rows for 7,
                            // then 3.
                            DynamicObject[] arr = new DynamicObject[doArr.length];
                            for (int i = 0; i < doArr.length; i++) {
                                for (int j = 0; j < idArr.length; j++) {
                                    if (doArr[i].getString("id").equals(idArr[j].toString())) {
                                        arr[j] = doArr[i];
                                    }
                                }
                            }
                            // One row per selection, each filled with the repository, its file
                            // count and its type.
                            this.getModel().batchCreateNewEntryRow("prompt_repo_config", arr.length);
                            for (int i = 0; i < arr.length; i++) {
                                DynamicObject repoDObj = arr[i];
                                this.getModel().setValue("repoid", repoDObj, i);
                                this.getModel().setValue("doc_total", repoDObj.getInt("file_total"), i);
                                this.getModel().setValue("repotype", repoDObj.getString("type"), i);
                            }
                        }
                    }
                }
            }
            return;
        }
        // Any non-list dialog close re-allows a later agreement form.
        this.getView().getPageCache().remove("showAgreement");
        if ("agreementClose".equals(actionId)) {
            CustomControl customControl = (CustomControl) this.getControl("gai_gpt_playground");
            returnData = evt.getReturnData();
            // A closed agreement form without a choice sends nothing to the playground.
            if (returnData == null) {
                return;
            }
            String chatSessionId = this.getView().getPageCache().get("chatSessionId");
            GaiInitConfig gaiInitConfig = new GaiInitConfig(chatSessionId);
            // "userAgree" and "userDisagree" set the flag; any other value leaves it unset before
            // the reply goes to the playground.
            if ("userAgree".equals(returnData)) {
                gaiInitConfig.setUserAgree(true);
            } else if ("userDisagree".equals(returnData)) {
                gaiInitConfig.setUserAgree(false);
            }
            Map<String, Object> resultMap = ResultVoHelper.buildUserAgree(gaiInitConfig);
            customControl.setData(resultMap);
        } else if ("privacySign".equals(actionId)) {
            if (returnData instanceof Map) {
                CustomControl customControl = (CustomControl) this.getControl("gai_gpt_playground");
                Map<String, String> map = (Map<String, String>) returnData;
                String success = map.get("success");
                String chatSessionId = this.getView().getPageCache().get("chatSessionId");
                GaiInitConfig gaiInitConfig = new GaiInitConfig(chatSessionId);
                // Only a "success" value parsing as true signs the policy through the biz service
                // and tells the playground to show the icon and switch side.
                if (Boolean.parseBoolean(success)) {
                    DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService", "signPrivacyAgreement",
                        new Object[]{"USER_PRIVACY_POLICY", true});
                    gaiInitConfig.setUserAgree(true);
                    gaiInitConfig.setShowIcon(true);
                    gaiInitConfig.setSwitchSide(true);
                    Map<String, Object> stringObjectMap = ResultVoHelper.buildUserAgree(gaiInitConfig);
                    customControl.setData(stringObjectMap);
                }
            }
        } else if (this.prompt_content_form.equals(actionId)) {
            // The edited text replaces prompt_tag and a client callback refreshes the fields; an
            // empty result also queues the callback that clears both prompt fields.
            this.getModel().setValue("prompt_tag", evt.getReturnData());
            this.getView().addClientCallBack("prompt_tag");
            // 确认输出为空，提交
            if (evt.getReturnData() == null || StringUtils.isEmpty((String) evt.getReturnData())) {
                this.getView().addClientCallBack(UPDATE_PROMPT_VALUE_2_EMPTY);
            }
        } else if ("simpleChatResult".equals(actionId)) {
            if (evt.getReturnData() != null) {
                // The chat result's "message" becomes the new prompt_tag, with the same
                // empty-result clearing as the editor dialog.
                JSONObject resultJo = (JSONObject) evt.getReturnData();
                String message = resultJo.getString("message");
                this.getModel().setValue("prompt_tag", message);
                this.getView().addClientCallBack("prompt_tag");
                // 确认输出为空，提交
                if (StringUtils.isEmpty(message)) {
                    this.getView().addClientCallBack(UPDATE_PROMPT_VALUE_2_EMPTY);
                }
            }
        } else if ("gai_prompt_style_callback".equals(actionId)) {
            if (evt.getReturnData() != null) {
                // isChanged is set false before model_style changes, so propertyChanged does not
                // reopen the dialog; customstyle is written last because that model_style change
                // clears it.
                isChanged = false;
                JSONObject resultJo = (JSONObject) evt.getReturnData();
                this.getModel().setValue("model_style", LlmStyle.CUSTOM.getValue().toUpperCase());
                this.getModel().setValue("customstyle", SerializationUtils.toJsonString(resultJo));
            }
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // Runs for every client callback, re-applying the default output row and locks before the
        // named handling.
        setOutPreVar(null); // 重置输出参数
        if (e.getName().equals(UPDATE_PROMPT_VALUE_2_EMPTY)) {
            this.getModel().setValue("prompt", null);
            this.getModel().setValue("prompt_tag", null);
            this.getView().updateView();
        } else if (e.getName().equals("prompt_tag")) {
            this.getView().updateView("prompt");
            this.getView().updateView("prompt_tag");
            this.getView().updateView("var_configs");
            this.getView().updateView("out_var_configs");
            this.getView().updateView("prompt_repo_config");
        }
    }

    /**
     * 拷贝到模板、模板加载
     * 已有id时保留，否则生成新id；masterId大于0时保留
     */
    private void copy2PromptOrTemplate(DynamicObject sourceDo, GaiFormIdEnum targetFormId, long templateGroupId) {
        // Copies in two directions: toward this prompt, it fills the current model entity, which
        // is refreshed without saving; toward a template, it fills a new object that is saved and
        // opened. Entry rows are appended, so callers that replace must clear the entries first.
        boolean toPrompt = targetFormId == GaiFormIdEnum.GAI_PROMPT;
        DynamicObject targetDataEntity = this.getModel().getDataEntity(true);
        DynamicObject targetDo = toPrompt ? targetDataEntity : BusinessDataServiceHelper.newDynamicObject(targetFormId.getId());
        // begin 基本字段
        targetDo.set("name", sourceDo.getLocaleString("name"));
        targetDo.set("desc", sourceDo.getString("desc"));
        // A zero group id clears the group.
        if (templateGroupId != 0L) {
            targetDo.set("group", templateGroupId);
        } else {
            targetDo.set("group", (Long) null);
        }
        targetDo.set("language_model", sourceDo.getString("language_model"));
        targetDo.set("model_style", sourceDo.getString("model_style"));
        targetDo.set("prompt", sourceDo.getString("prompt"));
        targetDo.set("prompt_tag", sourceDo.getString("prompt_tag"));
        targetDo.set("remembercount", sourceDo.getBigDecimal("remembercount"));
        targetDo.set("isencrypted", sourceDo.get("isencrypted"));
        targetDo.set("blgids", sourceDo.get("blgids"));
        targetDo.set("service_name", sourceDo.get("service_name"));
        // end

        // begin 分录拷贝
        // 用户自定义变量
        DynamicObjectCollection varConfigsDoc = sourceDo.getDynamicObjectCollection("var_configs");
        DynamicObjectCollection tplVarConfigsDoc = targetDo.getDynamicObjectCollection("var_configs");
        for (DynamicObject tempDo : varConfigsDoc) {
            DynamicObject newDo = tplVarConfigsDoc.addNew();
            newDo.set("seq", tempDo.get("seq"));
            newDo.set("var", tempDo.get("var"));
            newDo.set("var_name", tempDo.get("var_name"));
            newDo.set("var_type", tempDo.get("var_type"));
        }

        // 输出变量
        DynamicObjectCollection outVarConfigsDoc = sourceDo.getDynamicObjectCollection("out_var_configs");
        DynamicObjectCollection tplOutVarConfigsDoc = targetDo.getDynamicObjectCollection("out_var_configs");
        for (DynamicObject tempDo : outVarConfigsDoc) {
            DynamicObject newDo = tplOutVarConfigsDoc.addNew();
            newDo.set("seq", tempDo.get("seq"));
            newDo.set("out_var", tempDo.get("out_var"));
            newDo.set("out_var_name", tempDo.get("out_var_name"));
            newDo.set("out_var_type", tempDo.get("out_var_type"));
            newDo.set("out_json_analysis", tempDo.get("out_json_analysis"));
        }

        // 知识库引用
        DynamicObjectCollection repoConfigDoc = sourceDo.getDynamicObjectCollection("prompt_repo_config");
        DynamicObjectCollection tplRepoConfigDoc = targetDo.getDynamicObjectCollection("prompt_repo_config");
        for (DynamicObject tempDo : repoConfigDoc) {
            DynamicObject newDo = tplRepoConfigDoc.addNew();
            newDo.set("seq", tempDo.get("seq"));
            newDo.set("repoid", tempDo.get("repoid"));
            newDo.set("repo_name", tempDo.get("repo_name"));
            newDo.set("repotype", tempDo.get("repotype"));
        }
        // end

        // begin 系统字段处理
        long targetPk = ID.genLongId();
        long targetMasterId = targetDo.getLong("masterid");
        targetDo.set("id", (targetDo.getPkValue() != null && (long) targetDo.getPkValue() > 0L) ? targetDo.getPkValue() : targetPk);
        targetDo.set("masterid", (targetMasterId > 0L) ? targetMasterId : targetPk);
        targetDo.set("status", sourceDo.get("status"));
        targetDo.set("enable", sourceDo.get("enable"));
        // The control strategy is always set to ALL, whatever the source holds.
        targetDo.set("ctrlstrategy", CtrlStrategyEnum.ALL.getId());
        // end 系统字段处理

        this.resetCreateInfo(targetDo, true, true);
        if (toPrompt) {
            // The session id and control states are read before the full refresh and written back
            // after it, so the values read beforehand stay in the page cache.
            String oldChatSessionId = this.getChatSessionId();
            String oldControlstates = this.getView().getPageCache().get("controlstates");
            this.getView().updateView();
            this.getView().getPageCache().put("chatSessionId", oldChatSessionId);
            this.getView().getPageCache().put("controlstates", oldControlstates);
        } else {
            String number = targetDo.getString("number");
            // An empty number, or one containing the localized random-code label, is replaced with
            // a code-rule number for the current org before saving.
            if (StringUtils.isEmpty(number) || StringUtils.contains(number, ResManager.loadKDString("随机码", "GaiPromptTemplatePlugin_15173853", "ai-gai-plugin"))) {
                number = CodeRuleServiceHelper.getNumber(targetFormId.getId(), targetDo, String.valueOf(RequestContext.get().getOrgId()));
            }
            targetDo.set("number", number);
            SaveServiceHelper.save(new DynamicObject[]{targetDo});
            // After saving, the base-data add-new handling runs for the use org set by
            // resetCreateInfo, and the saved object opens in edit mode, in a new tab for
            // templates.
            Long useOrgId = targetDo.getDynamicObject("useorg").getLong("id");
            BaseDataServiceHelper.baseDataAddnewHandler(targetDo, useOrgId);
            final BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(targetDo.getPkValue());
            billShowParameter.setFormId(targetFormId.getId());
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(targetFormId == GaiFormIdEnum.GAI_PROMPT_TEMPLATE ? ShowType.MainNewTabPage : ShowType.InCurrentForm);
            billShowParameter.setOpenStyle(openStyle);
            billShowParameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(billShowParameter);
        }

    }

    private void resetCreateInfo(DynamicObject updateDo, boolean resetUser, boolean resetOrg) {
        // Both flags are true at the only call site, so every creation field is overwritten.
        RequestContext rc = RequestContext.get();
        if (resetUser) {
            updateDo.set("creator", rc.getCurrUserId());
            updateDo.set("modifier", rc.getCurrUserId());
        }
        if (resetOrg) {
            updateDo.set("org", this.getCreateOrg());
            updateDo.set("createorg", this.getCreateOrg());
            updateDo.set("useorg", this.getCreateOrg());
        }
        updateDo.set("createtime", KDDateUtils.now());
        updateDo.set("modifytime", KDDateUtils.now());
    }

    private DynamicObject getCreateOrg() {
        // Loads the request org's id, name and number once per plugin instance and reuses it
        // afterwards.
        if (createOrg == null) {
            createOrg = BusinessDataServiceHelper.loadSingle(RequestContext.get().getOrgId(), "bos_org",
                String.format("%s,%s,%s", "id", "name", "number"));
        }
        return createOrg;
    }


    /**
     * 截取字符串
     *
     * @param str       字符串，为null或为空字符串返回本身
     * @param leftCount 左边留下来的字符个数
     * @return 左边留下来的字符串
     */
    private static String leftSubstr(String str, int leftCount) {
        // Counts UTF-16 chars, so ("abcdef", 3) gives "abc", and a cut can fall inside a surrogate
        // pair; shorter, empty or null input is returned as is.
        if (StringUtils.isNotEmpty(str)) {
            if (str.length() > leftCount) {
                return str.substring(0, leftCount);
            }
        }
        return str;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // New records get the system_lang input variable; afterLoadData does the same for loaded
        // records.
        this.initSysLangParam();
    }

    /**
     * 加载数据完成后，初始化系统语言参数
     */
    public void afterLoadData(EventObject e) {
        this.initSysLangParam();
    }

    /**
     * 初始化系统语言参数
     */
    private void initSysLangParam() {
        DynamicObjectCollection varConfigs = this.getModel().getEntryEntity("var_configs");
        // A null entry is left alone; otherwise an existing system_lang row (found via seq minus
        // 1) is overwritten, or a new row is appended, whose index createNewEntryRow returns; with
        // two rows and no system_lang the new row is index 2.
        if (varConfigs == null) {
            return;
        }
        int row = 0;
        boolean hasLangParam = false;
        if (!varConfigs.isEmpty()) {
            for (DynamicObject varConfig : varConfigs) {
                String var = varConfig.getString("var");
                if (VAR_SYSTEM_LANG.equals(var)) {
                    // 如果已经存在system_lang的输入参数，直接覆盖
                    row = varConfig.getInt("seq") - 1;
                    hasLangParam = true;
                    break;
                }
            }
        }
        if (!hasLangParam) {
            row = this.getModel().createNewEntryRow("var_configs");
        }

        // Name, type "String" and localized label are written every time, so an edited label is
        // reset on each create or load.
        this.getModel().setValue("var", VAR_SYSTEM_LANG, row);
        this.getModel().setValue("var_type", "String", row);
        this.getModel().setValue("var_name", ResManager.loadKDString("当前系统语言", "GaiPromptTemplatePlugin_15173854", SYSTEM), row);
    }

    /**
     * 设置分录行锁定
     */
    private void setEntryRowLock() {
        // Each system_lang row, located by seq minus 1, is locked in the grid so its values can't
        // be edited there.
        DynamicObjectCollection varConfigs = this.getModel().getEntryEntity("var_configs");
        for (DynamicObject varConfig : varConfigs) {
            int row = varConfig.getInt("seq") - 1;
            String var = varConfig.getString("var");
            if (VAR_SYSTEM_LANG.equals(var)) {
                EntryGrid entryGrid = this.getControl("var_configs");
                entryGrid.setRowLock(true, new int[]{row});
            }
        }
    }


}
