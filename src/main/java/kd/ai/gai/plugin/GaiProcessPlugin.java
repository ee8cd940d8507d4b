/*
 * Drives the form that edits a task flow: it reads the Base64-encoded flow from the record, hands
 * it to a lazily created FlowDesigner, and routes toolbar clicks, front-end custom events and
 * dialog callbacks into that designer and its services. Saving and debugging are two-step round
 * trips: a toolbar click sends an action to the front-end flow control, which answers with a
 * custom event that this plugin validates before forwarding saveFlow or startFlowDebug. Events
 * from the flow control and the code editor run under a distributed lock keyed by the page id.
 * Several steps pass state through the page cache, such as cloned operation ids, the page and
 * field edited full-screen, and template-load arguments awaiting confirmation. The
 * recommend-question fields are filled from the first recommend node of the stored flow, and a
 * node rebuilt from them is inserted into each other flow event sent to the designer.
 */
package kd.ai.gai.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.RecommendAction;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.FlowRequestActionType;
import kd.ai.gai.core.enuz.LLMTaskType;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.flow.application.RecommendNodeApplication;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.execution.ParamMode;
import kd.ai.gai.core.flow.template.FlowTemplate;
import kd.ai.gai.core.flow.template.FlowTemplateFactory;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.core.util.OperationResultUtil;
import kd.ai.gai.core.util.RecommendNodeUtil;
import kd.ai.gai.plugin.common.CustomControlAction;
import kd.ai.gai.plugin.flow.FlowDesigner;
import kd.ai.gai.plugin.flow.config.node.LLMFlowConfigPlugin;
import kd.ai.gai.plugin.flow.services.FlowActionService;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.ai.gai.plugin.flow.services.ValidateService;
import kd.ai.gai.plugin.flow.services.ViewService;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GaiProcessPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Two loggers are kept: this framework Log writes the trace-id timing lines around custom
     * events, while the slf4j logger further down only records failures while loading a template
     * from the show parameters.
     */
    private final static Log logger = LogFactory.getLog(GaiProcessPlugin.class);

    // 布局相关
    private static final String KEY_SPLITCONTAINERAP = "splitcontainerap";
    private static final String KEY_SPLITPANELAP_RIGHT = "splitpanelap_right";
    private static final String KEY_ADVCONTOOLBARAP = "advcontoolbarap";
    private static final String KEY_ADV_IMPORT_SUGGEST = "adv_import_suggest";
    private static final String KEY_TBMAIN = "tbmain";
    private static final String KEY_COLLAPSE = "vectorapcollapse";
    private static final String KEY_COLLECT_CODE_EDIT = "collect_codeedit";
    /**
     * Operation key of the save button; beforeItemClick reacts to it by sending beforeSaveFlow to
     * the front-end flow control, whose reply reaches handleSaveFlowEvent.
     */
    private static final String OP_SAVE = "saveprocess";
    private static final String OP_ENGINE_TOOL = "enginetool";
    private static final String OPERATION_KEY_ENABLE = "enable";
    private static final String OPERATION_KEY_DISABLE = "disable";
    private static final String OPERATION_KEY_MODIFY = "modify";

    private static final Logger log = LoggerFactory.getLogger(GaiProcessPlugin.class);
    private static final String PROCESS_FLOW = "flow";
    private static final String ENTITY_OPERATION = "gai_operation";
    private static final String ENTITY_PROCESS_TEMPLATE = "gai_process_template";
    /**
     * Page-cache key for the comma-separated ids of operation records cloned by afterCopyData, for
     * example "101,102"; beforeClosed deletes those records when the copy is closed before it has
     * a pk.
     */
    private static final String CACHE_KEY_COPY_OPERATION_IDS = "copy_operation_ids";
    /**
     * This key and the next record which page and which field a full-screen prompt edit came from,
     * so updatePromptContent knows where to write the text back.
     */
    private static final String CACHE_NODE_CONFIG_PAGE_ID = "nodeConfigPageId";
    private static final String CACHE_EDIT_FIELD_KEY = "editFieldKey";
    private static final String CACHE_EDITING_FIELD_KEY = "editingFieldKey";
    private static final String KEY_ENGINE_TOOL = "enginetool";
    private static final String KEY_FULL_SCREEN_TEXT = "fullscreentext";
    private static final String KEY_FULL_SCREEN_TEXT_TAG = "fullscreentext_tag";
    private static final String BAR_SAVE_AS_TEMPLATE = "bar_save_as_template";
    private static final String BAR_ITEM_UPDATE = "update";
    private static final String OP_SAVE_AS_TEMPLATE = "saveastemplate";
    private final static String CREATOR_ID = "creator_id";
    private final static String MODIFIER_ID = "modifier_id";
    private final static String CREATEORG_ID = "createorg_id";
    private final static String ORG_ID = "org_id";
    private final static String USEORG_ID = "useorg_id";

    private static final String ENTRY_SUGGESTED_ASK = "entryentity_suggestedask";
    private static final String ENTRY_PROP_QUESTION = "question";

    private static final String KEY_SERVICEDESC = "servicedesc";
    private static final String KEY_DESC = "desc";

    private static final String KEY_FULL_SCREEN_TITLE = "fullscreentitle";

    // 自定义事件
    private static final String EVENT_LOAD_TEMPLATE = "loadFlowTemplate";
    /**
     * Event names the front-end flow control sends back after receiving the matching
     * CustomControlAction; customEvent handles them itself and does not forward them to the
     * designer.
     */
    private static final String EVENT_PRE_START_DEBUG = "preStartFlowDebug";
    private static final String EVENT_BEFORE_SAVE_FLOW = "beforeSaveFlow";
    // TAB面板
    private static final String TAB_AP = "tabap";
    private static final String TAB_FLOW = "tabflow";
    private static final String TAB_FULL_SCREEN = "tabfullscreen";
    private static final String BTN_CLOSE_FULL_SCREEN = "closefullscreen";
    private static final String BTN_INSERT_TPL = "btn_inserttpl";
    private static final String BTN_FULL_SCREEN_EDIT = "btn_fullscreenedit";
    private static final String TOOLBAR_PROMPT = "toolbar_prompt";
    private static final String BTN_FLOW_CONFIG = "btn_flow_config";
    private static final String BTN_PROCESS_VARIABLE = "btn_process_variable";
    private static final String BTN_PROCESS_VARIABLE_CLOSE_CALLBACK = "btn_process_variable_close_callback";

    // CloseCallBack id 和 actionId
    private static final String SELECT_TEMPLATE_CALLBACK_ACTION_ID = "select_template_callback";

    // 生成问题默认推荐方式
    public static final String DEFAULT_RECOMMEND_WAY;
    static {
        // The default generate way is resolved once from the RecommendAction enum when the class
        // loads; initRecommendData applies it when the stored flow has no recommend node.
        DEFAULT_RECOMMEND_WAY = RecommendAction.GenerateWay.QA.getValue();
    }
    // 默认用户提示词
    public static final String DEFAULT_RECOMMEND_USER_PROMPT = ResManager.loadKDString("%1$s- 生成问题应该知识紧密相关，可以引发进一步的讨论。%2$s" +
            "- 生成问题不要与原始问题重复。%2$s" +
            "- 每个问题控制在30个字以内，生成问题不要过于相似。%2$s" +
            "- 根据当前知识，推荐你一定可以回答的问题。%2$s" +
            "- 每句话只包含一个问题，但也可以不是问句而是一句指令。%2$s" +
            "- 以指定语言{{system.context.lang}}生成问题。",
            "GaiProcessPlugin_15173762", "ai-gai-plugin", new Object[]{" ", "\r\n"});
    // 默认推荐条数
    public static final Integer DEFAULT_RECOMMEND_NUM = 3;
    // 用户提示虚拟属性
    public static final String KEY_ID = "ID";
    public static final String KEY_RECOMMEND_ENABLE = "recommend_question_enable";
    public static final String KEY_RECOMMEND_GENERATE_WAY = "question_generate_way";
    public static final String KEY_RECOMMEND_QA_REPO = "qa_repo";
    public static final String KEY_RECOMMEND_SIMILARITY = "similarity";
    public static final String KEY_RECOMMEND_LLM = "large_model";
    public static final String KEY_RECOMMEND_USER_PROMPT = "recommend_question_prompt";
    /**
     * Companion key with the _tag suffix holds the long-text copy of the prompt;
     * buildRecommendNode and the full-screen editor prefer it over the short field whenever it is
     * not blank.
     */
    public static final String KEY_RECOMMEND_USER_PROMPT_TAG = KEY_RECOMMEND_USER_PROMPT + "_tag";
    public static final String KEY_RECOMMEND_NUM = "recommend_question_num";
    // 高级参数
    private static final String BTN_RECOMMEND_MODEL_PARAMS = "btn_model_params";
    /**
     * Action id that closedCallBack matches to store the string returned by the model-parameter
     * dialog.
     */
    private static final String RECOMMEND_MODEL_PARAMS_CALLBACK_ACTION_ID = "recommend_model_params_callback";
    private static final String GAI_FLOW_MODEL_PARAM_FORM_ID = "gai_flow_model_param";
    /**
     * Holds the model parameter string returned by the gai_flow_model_param dialog; when it is
     * empty, buildRecommendNode stores null in the node.
     */
    private static final String KEY_RECOMMEND_MODEL_PARAMS = "recommend_modelparams";
    // 支持并行执行
    private static final String KEY_SUPPORT_PARALLEL = "supportparallel";
    /**
     * Input names treated as built in: isStartParamEmpty skips them, so a start node whose only
     * inputs are among these four counts as having no parameters of its own.
     */
    private static final List<String> SYSTEM_PARAMS = Arrays.asList(
            "system.user_input", "system.chat_sessionid", "system.chat_history", "system.chat_environment");
    // 调试
    private static final String START_FLOW_DEBUG = "debug";
    private static final String QUIT_FLOW_DEBUG = "quit_debug";

    // 代码编辑器和兼容性参数配置
    private static final String KEY_FLEX_ABSOLUTE_CODE = "flex_absolute_code";
    /**
     * Compatibility panel shown only for variable-mode flows by updateCompatibilitySetting, while
     * the code panel above is hidden on each bind.
     */
    private static final String KEY_FLEX_COMPATIBILITY = "flex_compatibility";

    /**
     * Created on first use by getFlowDesigner and released in destory; all other designer access
     * in this plugin goes through getFlowDesigner.
     */
    private FlowDesigner flowDesigner;

    private FlowDesigner getFlowDesigner() {
        if (flowDesigner == null) {
            flowDesigner = new FlowDesigner(this.getView());
        }
        return flowDesigner;
    }

    /**
     * Toolbars are registered for item clicks and plain buttons for clicks; these keys are the
     * ones itemClick and click branch on, so a new button needs both a registration here and a
     * branch there.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(KEY_ADVCONTOOLBARAP, KEY_TBMAIN, KEY_ADV_IMPORT_SUGGEST);
        this.addClickListeners(KEY_COLLAPSE);
        this.addClickListeners(KEY_COLLECT_CODE_EDIT);
        this.addClickListeners(BTN_CLOSE_FULL_SCREEN);
        // 代码编辑
        this.addItemClickListeners(TOOLBAR_PROMPT);
        this.addClickListeners(BTN_FULL_SCREEN_EDIT);
        this.addClickListeners(BTN_RECOMMEND_MODEL_PARAMS);
        this.addItemClickListeners(BTN_FLOW_CONFIG);
        this.addItemClickListeners(BTN_PROCESS_VARIABLE);
    }



    /**
     * Order matters: loadTemplate writes the template flow into the model before initFlow reads
     * it, the locale and file fixes then run on the loaded record, and setDataChanged(false) comes
     * last so the programmatic setValue calls do not make a freshly opened form look edited.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 加载打开页面时传入的模板
        loadTemplate();
        // 初始化数据
        getFlowDesigner().initFlow();
        // 多语言信息要以中文为主语言
        upgradeMutilangFields();
        // 更新文件上传信息
        updateFileInfos();
        // 更新兼容性配置信息
        updateCompatibilitySetting();
        // 清空数据是否修改标签
        getModel().setDataChanged(false);
    }

    /**
     * Copies the flow's parallel flag into the supportparallel field and shows the compatibility
     * panel only for variable-mode flows; calling isOldProcess also hides the save-as-template bar
     * for old flows.
     */
    private void updateCompatibilitySetting() {
        Flow flow = getFlowDesigner().getEditingContext().getService(ModelService.class).getFlow();
        getModel().setValue(KEY_SUPPORT_PARALLEL, flow.isSupportParallel());
        getView().setVisible(!isOldProcess(), KEY_FLEX_COMPATIBILITY);
    }

    /**
     * Upgrades stored records that lack the isnew mark: 20 uploads, upload on and a fixed list of
     * file extensions are written and saved straight to the database, then set on the model so the
     * form shows them.
     */
    private void updateFileInfos() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Unsaved records, with a null or non-positive pk, are skipped and get no database write
        // here.
        if(dataEntity.getPkValue()==null || (Long)dataEntity.getPkValue() <= 0){
            return;
        }
        Boolean isnew = (Boolean) dataEntity.getBoolean("isnew");
        // isnew acts as a one-time flag: once it is set, later opens leave the upload settings as
        // stored.
        if(!isnew){
            dataEntity.set("maxuploadnums",20);
            dataEntity.set("isupload",true);
            dataEntity.set("isnew",true);
            dataEntity.set("filetypes","[\"wps\",\"doc\",\"docx\",\"xlsx\",\"xls\",\"ppt\",\"pptx\",\"pdf\",\"txt\",\"csv\",\"json\",\"jpg\",\"jpeg\",\"png\",\"bmp\"]");
            SaveServiceHelper.save(new DynamicObject[] {dataEntity});
            getModel().setValue("maxuploadnums",20);
            getModel().setValue("isupload",true);
            getModel().setValue("filetypes","[\"wps\",\"doc\",\"docx\",\"xlsx\",\"xls\",\"ppt\",\"pptx\",\"pdf\",\"txt\",\"csv\",\"json\",\"jpg\",\"jpeg\",\"png\",\"bmp\"]");

        }

    }

    /**
     * Applies the locale fix to the service description, the description and the question of each
     * suggested-ask entry row.
     */
    private void upgradeMutilangFields() {
        upgradeMutilangField(this.getModel().getDataEntity(), KEY_SERVICEDESC);
        upgradeMutilangField(this.getModel().getDataEntity(), KEY_DESC);
        DynamicObjectCollection entryEntitySuggestedAsk = this.getModel().getEntryEntity(ENTRY_SUGGESTED_ASK);
        for (DynamicObject entity : entryEntitySuggestedAsk) {
            upgradeMutilangField(entity, ENTRY_PROP_QUESTION);
        }
    }

    /**
     * Copies the GLang text into the zh_CN slot when zh_CN is blank, so a value holding only GLang
     * "Hello" ends with zh_CN "Hello" as well; non-locale values and values whose zh_CN is already
     * filled are left as they are.
     */
    private void upgradeMutilangField(DynamicObject entity, String fieldKey) {
        Object value = entity.get(fieldKey);
        if (value instanceof OrmLocaleValue) {
            OrmLocaleValue localeValue = (OrmLocaleValue) value;
            String zh_cn_value = localeValue.getLocaleValue_zh_CN();
            String glang_value = (String) localeValue.get("GLang");
            if (StringUtils.isBlank(zh_cn_value) && StringUtils.isNotEmpty(glang_value)) {
                localeValue.setLocaleValue_zh_CN(glang_value);
                entity.set(fieldKey, localeValue);
            }
        }
    }

    /**
     * Pushes data to the customcontrolap front-end control; the template-loading paths use it to
     * send the file-type list after copying a template's upload settings.
     */
    protected void sendToVue(Object data) {
        CustomControl custom = this.getView().getControl("customcontrolap");
        custom.setData(data);
    }


    /**
     * Everything here runs between saving and restoring the business change flags, so the setValue
     * calls made while filling the recommend and model fields leave the flags as they were before
     * binding.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        long[] bizChangeFlags = getModel().getDataEntity().getDataEntityState().getBizChangeFlags();

        try{
            getFlowDesigner().lockFlow();
            getFlowDesigner().getEditingContext().getService(ViewService.class).setCurrentEditFlow(true);
            DynamicObject dataEntity = getModel().getDataEntity(true);
            // A positive pk means the record is stored, so its name goes into the title; otherwise
            // the engine tool stays disabled until handleSaveFlowEvent enables it.
            if (dataEntity != null && (Long) dataEntity.getPkValue() > 0) {
                resetFormTitle(dataEntity);
            } else {
                // 未保存时禁用引擎工具
                this.getView().setEnable(Boolean.FALSE, KEY_ENGINE_TOOL);
            }
            setSaveAsTemplateBar();

            // Recommend data is set before initLlmList, which reads the chosen model number to
            // decide whether a default model must be picked.
            initRecommendData();
            initLlmList();
            this.getView().setVisible(false,KEY_FLEX_ABSOLUTE_CODE);
            // 老数据隐藏调试入口
            if (isOldProcess()) {
                // Old flows, whose param mode is not VARIABLE, lose the debug and process-variable
                // entries.
                this.getView().setVisible(false, START_FLOW_DEBUG, BTN_PROCESS_VARIABLE);
            }
        }finally {
            getModel().getDataEntity().getDataEntityState().setBizChangeFlags(bizChangeFlags);
        }
    }

    /**
     * Reads an optional templateId show parameter; when a template with that id exists, its flow
     * replaces the model's flow value as a Base64 string. A non-numeric id or a failing lookup is
     * logged, and the form opens with its own flow.
     */
    private void loadTemplate() {
        //  打开页面时会有传模板的参数
        String templateId = (String) getView().getFormShowParameter().getCustomParam("templateId");
        if (org.apache.commons.lang3.StringUtils.isNotBlank(templateId)) {
            try {
                Optional<FlowTemplate> flowTemplateOptional = FlowTemplateFactory.getTemplateById(Long.valueOf(templateId));
                flowTemplateOptional.ifPresent(flowTemplate -> {
                    this.getModel().setValue("flow", JsonUtil.toBase64String(flowTemplate.getFlow()));
                });
            } catch (Exception e) {
                log.error("load template error", e);
            }
        }
    }

    /**
     * A copied process must not share operation records with its source: each custom option node's
     * operation is cloned, given a fresh id that also serves as masterid, saved, and its new id
     * written back into the node before the flow is re-encoded into the model.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        DynamicObject processDo = getModel().getDataEntity(true);
        String fflow = processDo.getString("flow");
        // 使用复制流程
        Flow flow = JsonUtil.fromBase64String(fflow);
        Boolean isPreset = (Boolean) getModel().getValue("ispreset");
        // A copy is never left marked as preset.
        if (isPreset){
            getModel().setValue("ispreset",false);
        }
        // 变量模式不需复制操作，直接使用拷贝的数据
        if (flow != null && !ParamMode.VARIABLE.name().equals(flow.getParamMode())) {
            // 拷贝所有动作
            List<Action> copyActionList = new ArrayList<>();
            List<Action> actionList = flow.getActions();
            if (actionList != null && !actionList.isEmpty()) {
                // 拷贝所有的操作加入到流程动作中
                List<Action> operationActionList = actionList.stream().filter(action -> action.isCusOptionNode()).collect(Collectors.toList());
                // 初始化拷贝对象
                DynamicObject[] saveObjs = new DynamicObject[operationActionList.size()];
                // j counts only operation nodes so saveObjs is filled without gaps while i walks
                // all actions; non-operation actions go into copyActionList unchanged, which keeps
                // the original order.
                int j = 0;
                List<Long> copyOperationIdList = new ArrayList<>();
                // 遍历所有的流程节点，如果是操作的话，就重新生成生成新的操作id
                for (int i = 0; i < actionList.size(); i++) {
                    // 如果不是操作节点，直接加入到流程动作列表中
                    Action action = actionList.get(i);
                    if (action.isCusOptionNode()) {
                        JavaPluginAction javaPluginAction = (JavaPluginAction) actionList.get(i);
                        long actionId = javaPluginAction.getActionId();
                        // The source operation is loaded by the id stored in the node and cloned;
                        // the clone's id and masterid are then replaced by one newly generated id.
                        DynamicObject operationDo = BusinessDataServiceHelper.loadSingle(actionId, ENTITY_OPERATION);
                        // 克隆操作数据
                        CloneUtils cloneUtils = new CloneUtils(false, true);
                        DynamicObject newOperationDo = (DynamicObject) cloneUtils.clone(operationDo);
                        long id = ID.genLongId();
                        newOperationDo.set("id", id);
                        newOperationDo.set("masterid",id);
                        // 将操作加入到待保存的数组中
                        saveObjs[j++] = newOperationDo;
                        // 更新操作在流程中的操作id
                        javaPluginAction.setActionId(id);
                        action = javaPluginAction;
                        copyOperationIdList.add(id);
                    }
                    copyActionList.add(action);
                }
                // When the flow has no operation nodes nothing is saved, and the copied flow value
                // stays as it is.
                if (saveObjs.length > 0){
                    // 批量保存操作
                    SaveServiceHelper.save(saveObjs);
                    // 更新流程中的操作id到流程数据中
                    flow.setActions(copyActionList);
                    // The flow is re-encoded and the view refreshed so the designer shows the new
                    // operation ids before anything else reads them.
                    getModel().setValue("flow", JsonUtil.toBase64String(flow));
                    getView().updateView();
                    // 将保存的操作id存入页面缓存，在流程未保存前关闭页面时，用于删除拷贝的操作
                    getPageCache().put(CACHE_KEY_COPY_OPERATION_IDS, org.apache.commons.lang3.StringUtils.join(copyOperationIdList, ","));
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Cleanup for afterCopyData: while the process still has no pk (null or 0), the cached ids are
     * split and deleted in one filtered call, so "101,102" becomes the array {101, 102}. Once the
     * process has a pk, the cloned operations are kept.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 获取流程数据
        DynamicObject dataEntity = getModel().getDataEntity(false);
        // 获取流程id
        Object pkValue = dataEntity.getPkValue();
        // 跳过字段的影响
        e.setSkipNoField(true);
        // 流程未保存，删除新增的操作
        if (pkValue == null || (long)pkValue == 0L) {
            // 得到所有的拷贝操作id
            String operationIds = getPageCache().get(CACHE_KEY_COPY_OPERATION_IDS);
            // 存在拷贝操作id，获取到之后删除所有操作id
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(operationIds)) {
                // 取出所有待拷贝的操作id，执行删除操作
                long[] operationIdArr = Arrays.stream(operationIds.split(",")).mapToLong(Long::parseLong).toArray();
                DeleteServiceHelper.delete(ENTITY_OPERATION, new QFilter("id", "in", operationIdArr).toArray());
            }
        }
    }

    /**
     * Dispatches on the callback action id; the showAgreement cache entry is removed for every
     * closed child form before any branch runs.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // 重置agreement
        getView().getPageCache().remove("showAgreement");
        // 获取自定义控件
        CustomControl customControl = (CustomControl) this.getControl("ai_gai_gpt_flow_debug");
        Object returnData = evt.getReturnData();
        // Model-parameter dialog: a non-null return value is stored as text, while closing without
        // a value keeps the previous parameters.
        if (RECOMMEND_MODEL_PARAMS_CALLBACK_ACTION_ID.equals(actionId)) {
            if (returnData != null) {
                this.getModel().setValue(KEY_RECOMMEND_MODEL_PARAMS, returnData.toString());
            }
            return;
        }
        // Agreement dialog: the choice is wrapped in a config for the chat session cached under
        // chatSessionId and sent to the debug control. A return value other than userAgree or
        // userDisagree still sends the config, without setting agreement.
        if ("agreementClose".equals(actionId)) {
            if (returnData == null) {
                return;
            }
            String chatSessionId = getView().getPageCache().get("chatSessionId");
            GaiInitConfig gaiInitConfig = new GaiInitConfig(chatSessionId);
            // 处理弹窗回调返回的参数
            if ("userAgree".equals(returnData)) {
                gaiInitConfig.setUserAgree(true);
            } else if ("userDisagree".equals(returnData)) {
                gaiInitConfig.setUserAgree(false);
            }
            Map<String, Object> resultMap =
                    ResultVoHelper.buildUserAgree(gaiInitConfig);
            // 回传参数到ai_gai_gpt_flow_debug模型中
            customControl.setData(resultMap);
        } else if ("privacySign".equals(actionId) && returnData instanceof Map) {
            // Privacy dialog: only a success value that parses as true signs the privacy policy
            // through the business service and tells the debug control to agree, show its icon and
            // switch side; any other result sends nothing.
            Map<String, String> map = (Map<String, String>) returnData;
            // 获取隐私政策签署结果
            String success = map.get("success");
            String chatSessionId = getView().getPageCache().get("chatSessionId");
            GaiInitConfig gaiInitConfig = new GaiInitConfig(chatSessionId);
            if (Boolean.parseBoolean(success)) {
                // 调用隐私协议签约接口
                DispatchServiceHelper.invokeBizService(
                        "ai", "gai", "GaiPrivacyService", "signPrivacyAgreement", new Object[]{"USER_PRIVACY_POLICY", true});
                gaiInitConfig.setUserAgree(true);
                gaiInitConfig.setShowIcon(true);
                gaiInitConfig.setSwitchSide(true);
                Map<String, Object> stringObjectMap = ResultVoHelper.buildUserAgree(gaiInitConfig);
                customControl.setData(stringObjectMap);
            }
        }
    }

    /**
     * The title becomes the localized task-flow caption, "-" and the name, cut to 10 characters
     * with "..." appended when longer. A 12-character name "ABCDEFGHIJKL" gives
     * caption-ABCDEFGHIJ...; an empty locale value leaves only the caption, and a null name leaves
     * the title unchanged.
     */
    private void resetFormTitle(DynamicObject dataEntity) {
        OrmLocaleValue name = (OrmLocaleValue) dataEntity.getLocaleString("name");
        if (name != null) {
            String nameLocaleValue = name.getLocaleValue();
            String title = ResManager.loadKDString("任务流", "GaiProcessPlugin_23", "ai-gai-plugin");
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(nameLocaleValue)) {
                if (org.apache.commons.lang3.StringUtils.length(nameLocaleValue) > 10) {
                    nameLocaleValue = nameLocaleValue.substring(0, 10) + "...";
                }
                title = String.format("%s-%s", title, nameLocaleValue);
            }
            getView().setFormTitle(new LocaleString(title));
        }
    }

    /**
     * The field is checked directly rather than through getFlowDesigner, so closing a form that
     * never used the designer does not create one.
     */
    @Override
    public void destory() {
        super.destory();
        if (flowDesigner != null) {
            flowDesigner.release();
        }
    }

    /**
     * Routes by control key: flow-control and code-editor events run under the page lock, debug
     * events run without it, and customcontrolap events store the received file types.
     */
    @Override
    public void customEvent(final CustomEventArgs e) {
        String key = e.getKey();
        final String eventName = e.getEventName();
        final String eventArgs = e.getEventArgs();
        switch (key) {
            case "ai_gai_gpt_flow":
                this.executeWithLock(() -> {
                    // Save, template-load and pre-debug events answer actions this plugin sent
                    // earlier, so they are handled here and not passed to the designer.
                    if (EVENT_BEFORE_SAVE_FLOW.equals(eventName)) {
                        this.handleSaveFlowEvent();
                        return;
                    }
                    logger.info(String.format("traceid=%s,customEvent-before-invokeEvent,time=%s", RequestContext.get().getTraceId(), new Date().getTime()));
                    // 如果是加载模板需要检查数据的可用性
                    if (EVENT_LOAD_TEMPLATE.equals(eventName)) {
                        handleTemplateParamAddition(eventArgs);
                        return;
                    } else if (EVENT_PRE_START_DEBUG.equals(eventName)) {
                        this.startDebug();
                        return;
                    }
                    // 默认都添加一个推荐节点
                    String handleEventArgs = RecommendNodeUtil.insertRecommendNode(eventArgs, this.buildRecommendNode());
                    // The remaining flow events carry flow JSON into which a recommend node built
                    // from the current form fields is inserted before the designer handles them.
                    getFlowDesigner().handleFlowEvent(eventName, handleEventArgs);
                    logger.info(String.format("traceid=%s,customEvent-after-invokeEvent,time=%s", RequestContext.get().getTraceId(), new Date().getTime()));
                });
                break;
            case "ai_gai_gpt_flow_debug":
                try {
                    logger.info(String.format("traceid=%s,customEvent-before-invokeEvent,time=%s", RequestContext.get().getTraceId(), new Date().getTime()));
                    // A page cache service for this page is registered before the designer runs,
                    // as executeWithLock does for the locked cases.
                    this.getView().addService(IPageCache.class, new PageCache(this.getView().getPageId()));
                    getFlowDesigner().handleFlowEvent(eventName, eventArgs);
                    logger.info(String.format("traceid=%s,customEvent-after-invokeEvent,time=%s", RequestContext.get().getTraceId(), new Date().getTime()));
                } finally {
                    logger.info(String.format("traceid=%s,customEvent-afterunlock,time=%s", RequestContext.get().getTraceId(), new Date().getTime()));
                }
                break;
            case "ai_gai_gpt_flow_codeedit":
                this.executeWithLock(() -> {
                    try {
                        logger.info(String.format("traceid=%s,customEvent-before-invokeEvent,time=%s", RequestContext.get().getTraceId(), new Date().getTime()));
                        this.getView().addService(IPageCache.class, new PageCache(this.getView().getPageId()));
                        getFlowDesigner().handleFlowEvent(eventName, eventArgs);
                        logger.info(String.format("traceid=%s,customEvent-after-invokeEvent,time=%s", RequestContext.get().getTraceId(), new Date().getTime()));
                    } finally {
                        logger.info(String.format("traceid=%s,customEvent-afterunlock,time=%s", RequestContext.get().getTraceId(), new Date().getTime()));
                    }
                });
                break;
            // The file-type control reports its selection; an empty payload keeps the stored
            // types.
            case "customcontrolap":
                if(org.apache.commons.lang3.StringUtils.isNotEmpty(eventArgs)){
                    this.getModel().setValue("filetypes",eventArgs);
                }
                break;
        }
    }

    /**
     * Serializes event handling per page: the reentrant distributed lock is keyed by the page id,
     * so two requests for the same page wait for each other while other pages proceed. The finally
     * block unlocks and closes the lock even when the runnable throws.
     */
    private void executeWithLock(Runnable runnable) {
        logger.info(String.format("traceid=%s,customEvent-beforelock,time=%s", RequestContext.get().getTraceId(), new Date().getTime()));
        DLock pageLock = DLock.createReentrant(this.getView().getPageId());
        pageLock.lock();
        try {
            // The page cache service is registered inside the lock so the runnable's designer
            // calls find it.
            this.getView().addService(IPageCache.class, new PageCache(this.getView().getPageId()));
            runnable.run();
        } finally {
            pageLock.unlock();
            pageLock.close();
            logger.info(String.format("traceid=%s,customEvent-afterunlock,time=%s", RequestContext.get().getTraceId(), new Date().getTime()));
        }
    }

    /**
     * Runs before the toolbar item's own handling. For the save operation the flow is not saved
     * here; the front-end flow control is asked for its data, which comes back as beforeSaveFlow
     * and reaches handleSaveFlowEvent.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();
        String itemKey = evt.getItemKey();
        if (OP_SAVE.equals(operationKey)) {
            CustomControlAction action = new CustomControlAction(EVENT_BEFORE_SAVE_FLOW);
            getFlowDesigner().getEditingContext().getService(FlowActionService.class).sendAction(action);
        } else if (KEY_ENGINE_TOOL.equals(itemKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // 打开引擎工具页面
            if (dataEntity != null) {
                // The engine tool opens in a new main tab with the process pk; afterBindData keeps
                // the button disabled for unsaved records.
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(GaiFormIdEnum.GAI_PROCESS_ENGINE_TOOL.getId());
                fsp.setCustomParam("id", dataEntity.getPkValue());
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(fsp);
            } else {
                String message = ResManager.loadKDString("请先保存", "GaiProcessPlugin_25", "ai-gai-plugin");
                this.getView().showTipNotification(message);
            }
        } else if ("baritemap2".equals(itemKey)) {
            // This toolbar item opens the code editor through the designer's codeEditInit request
            // with no arguments.
            getFlowDesigner().handleFlowEvent(FlowRequestActionType.codeEditInit.name(), "");
        }
    }

    /**
     * Only for variable-mode flows opened in add-new status: the save-as-template bar is disabled
     * while there is no data entity, no positive pk, or no stored record for that pk. Other
     * statuses leave the bar as configured.
     */
    public void setSaveAsTemplateBar() {
        if (isOldProcess()) {
            return;
        }
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            if (dataEntity == null) {
                this.getView().setEnable(Boolean.FALSE, BAR_SAVE_AS_TEMPLATE);
                return;
            }
            Object pkValue = dataEntity.getPkValue();
            if (pkValue == null || (long) pkValue <= 0) {
                this.getView().setEnable(Boolean.FALSE, BAR_SAVE_AS_TEMPLATE);
                return;
            }
            // Reloading checks that the pk belongs to a stored record and is not only an id
            // assigned to the new form.
            DynamicObject savedDO = BusinessDataServiceHelper.loadSingle(pkValue, dataEntity.getDynamicObjectType());
            if (savedDO == null) {
                this.getView().setEnable(Boolean.FALSE, BAR_SAVE_AS_TEMPLATE);
                return;
            }
        }
    }

    /**
     * A flow counts as old when its param mode is not VARIABLE. Each call also hides the
     * save-as-template bar for old flows, so callers rely on it for that visibility as well as for
     * the answer.
     */
    private boolean isOldProcess() {
        DynamicObject processDo = getModel().getDataEntity(true);
        String fflow = processDo.getString("flow");
        Flow flow = JsonUtil.fromBase64String(fflow);
        if (!ParamMode.VARIABLE.name().equals(flow.getParamMode())) {
            this.getView().setVisible(Boolean.FALSE, BAR_SAVE_AS_TEMPLATE);
            return true;
        }
        return false;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Collapses the right panel of the split container.
        if (key.equals(KEY_COLLAPSE)) {
            SplitContainer splitContainer = (SplitContainer) this.getControl(KEY_SPLITCONTAINERAP);
            splitContainer.setCollapse(KEY_SPLITPANELAP_RIGHT, true);
        } else if (key.equals(KEY_COLLECT_CODE_EDIT)) {
            getFlowDesigner().handleFlowEvent(FlowRequestActionType.codeEditClose.name(), "");
        } else if (BTN_CLOSE_FULL_SCREEN.equals(key)) {
            updatePromptContent();
        } else if (BTN_RECOMMEND_MODEL_PARAMS.equals(key)) {
            this.showRecommendModelParamForm();
        } else if (BTN_FULL_SCREEN_EDIT.equals(key)) {
            // 隐藏模板插入按钮
            this.getView().setVisible(false, BTN_INSERT_TPL);
            // The short prompt field stays disabled during full-screen editing and is re-enabled
            // by updatePromptContent.
            this.getView().setEnable(false, KEY_RECOMMEND_USER_PROMPT);
            // 切换到编辑面板
            Tab tab = (Tab) this.getControl(TAB_AP);
            tab.activeTab(TAB_FULL_SCREEN);
            // 获得当前节点的提示词
            Object prompt = this.getModel().getValue(KEY_RECOMMEND_USER_PROMPT_TAG);
            // The long-text _tag copy wins; the short field is the fallback when the tag is blank.
            if (StringUtils.isBlank(prompt)) {
                prompt = this.getModel().getValue(KEY_RECOMMEND_USER_PROMPT);
            }
            this.getModel().setValue(KEY_FULL_SCREEN_TEXT_TAG, prompt);
            this.getView().updateView(KEY_FULL_SCREEN_TEXT);
            // 记录当前编辑的页面和字段
            this.getView().getPageCache().put(CACHE_NODE_CONFIG_PAGE_ID, this.getView().getPageId());
            // Storing this page's own id marks the edit as coming from the recommend prompt, which
            // updatePromptContent tells apart from node-property edits by comparing page ids.
            this.getView().getPageCache().put(CACHE_EDIT_FIELD_KEY, KEY_RECOMMEND_USER_PROMPT);
        }
    }

    /**
     * Opens a 500 by 280 modal with the current parameter string when there is one; the result
     * comes back in closedCallBack under RECOMMEND_MODEL_PARAMS_CALLBACK_ACTION_ID.
     */
    private void showRecommendModelParamForm() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(GAI_FLOW_MODEL_PARAM_FORM_ID);
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("280");
        styleCss.setWidth("500");
        openStyle.setInlineStyleCss(styleCss);
        fsp.setOpenStyle(openStyle);
        // 打开时传入当前的值
        Object modelParamsObj = this.getModel().getValue(KEY_RECOMMEND_MODEL_PARAMS);
        String cachedParams = modelParamsObj != null ? modelParamsObj.toString() : null;
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(cachedParams)) {
            fsp.setCustomParam("modelParams", cachedParams);
        }
        fsp.setCloseCallBack(new CloseCallBack(this, RECOMMEND_MODEL_PARAMS_CALLBACK_ACTION_ID));
        fsp.setCaption(ResManager.loadKDString("模型参数配置", "LLMFlowConfigPlugin_10", "ai-gai-plugin"));
        this.getView().showForm(fsp);
    }

    /**
     * Toolbar dispatch. Starting a debug run, like saving, goes through the front end:
     * preStartFlowDebug comes back as a custom event and runs startDebug under the page lock.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (BTN_INSERT_TPL.equals(itemKey)) {
            showPromptTemplateForm();
        } else if (START_FLOW_DEBUG.equals(itemKey)) {
            CustomControlAction action = new CustomControlAction(EVENT_PRE_START_DEBUG);
            getFlowDesigner().getEditingContext().getService(FlowActionService.class).sendAction(action);
        } else if (QUIT_FLOW_DEBUG.equals(itemKey)) {
            getFlowDesigner().handleFlowEvent(FlowRequestActionType.quitFlowDebug.name(), "");
        } else if ("lock".equals(itemKey)) {
            getFlowDesigner().handleFlowEvent(FlowRequestActionType.lockFlowEdit.name(), "");
        } else if ("unlock".equals(itemKey)) {
            getFlowDesigner().handleFlowEvent(FlowRequestActionType.unlockFlowEdit.name(), "");
        } else if (BTN_FLOW_CONFIG.equals(itemKey)) {
            // Flow configuration sets the flow as the current edit target and locks its view
            // through the view service.
            getFlowDesigner().getEditingContext().getService(ViewService.class).setCurrentEditFlow(true);
            getFlowDesigner().getEditingContext().getService(ViewService.class).lockFlow(true);
        } else if (BTN_PROCESS_VARIABLE.equals(itemKey)) {
            showSessionVariableForm();
        } else if (KEY_ADV_IMPORT_SUGGEST.equals(itemKey)) {
            showImportSuggestForm();
        }
    }

    /**
     * Opens the import-suggestion form as a modal without a close callback.
     */
    private void showImportSuggestForm() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("gai_process_imp_suggest");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);
    }

    /**
     * The current node's data is saved into the flow under the page lock first, so the variable
     * form sees the latest start node; the start node's id and type are passed as custom
     * parameters.
     */
    private void showSessionVariableForm() {
        this.executeWithLock(() -> getFlowDesigner().getEditingContext().getService(ModelService.class)
                .saveCurrentNodeData(false));
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("gai_flow_variable");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        Flow flow = getFlowDesigner()
                .getEditingContext().getService(ModelService.class).getFlow();
        Start start = flow.getStart();
        fsp.setCustomParam("nodeId", start.getId());
        fsp.setCustomParam("nodeType", start.getNodeType().getValue());
        fsp.setCloseCallBack(new CloseCallBack(this, BTN_PROCESS_VARIABLE_CLOSE_CALLBACK));
        this.getView().showForm(fsp);
    }

    /**
     * Enable and disable are refused while the form has unsaved changes, using the same message as
     * tip and cancel reason. Save-as-template requires the current user to pass the permission
     * check on the template entity for the app the form was opened in.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String opKey = operate.getOperateKey();
        // 切换至启用或者禁用状态时，要判断当前任务流数据是否修改过。如果修改过 ，要先让用户保存，然后才允许用户启用。
        if (OPERATION_KEY_ENABLE.equals(opKey) || OPERATION_KEY_DISABLE.equals(opKey)) {
            // 如果是已经修改过，直接给出提醒，数据修改过，让用户先保存。
            if (this.getModel().getDataChanged()) {
                String message = ResManager.loadKDString("当前任务流数据已修改，请先保存。",
                        "GaiProcessPlugin_22", "ai-gai-plugin");
                this.getView().showTipNotification(message);
                args.setCancelMessage(message);
                args.setCancel(true);
                return;
            }
        } else if (OP_SAVE_AS_TEMPLATE.equals(opKey)) {
            // 判断用户是否有任务流模板的新增权限
            String appId = getView().getFormShowParameter().getAppId();
            boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, ENTITY_PROCESS_TEMPLATE, "47156aff000000ac");
            if (!hasPerm) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("无“任务流模板”的“新增”权限，请联系管理员。",
                        "GaiProcessPlugin_28", "ai-gai-plugin"));
            }
        }
    }

    /**
     * Modify, enable and disable act only when the result has no error or validation info. A
     * successful modify switches to the flow tab and locks the flow view, and enable or disable
     * relock the flow through the designer.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        switch (opKey) {
            case OPERATION_KEY_MODIFY: {
                if (operationResult.getAllErrorOrValidateInfo() != null && !operationResult.getAllErrorOrValidateInfo().isEmpty()) {
                    return;
                }
                Tab tab = (Tab) this.getControl("tabap");
                tab.activeTab("tabflow");
                getFlowDesigner().getEditingContext().getService(ViewService.class).lockFlow(true);
                break;
            }
            case OPERATION_KEY_ENABLE:
            case OPERATION_KEY_DISABLE:
                if (operationResult.getAllErrorOrValidateInfo() != null && !operationResult.getAllErrorOrValidateInfo().isEmpty()) {
                    return;
                }
                getFlowDesigner().lockFlow();
                break;
        }

        // Save-as-template is matched case-insensitively after the switch, which has no case for
        // it.
        if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(opKey, OP_SAVE_AS_TEMPLATE)) {
            this.saveAsTemplate();
        }
    }

    /**
     * Second half of template loading after a conflict prompt; the arguments and both conflict
     * flags come from the page cache written by handleTemplateParamAddition. On Yes, a flow
     * conflict swaps the template's start and end into the event flow, and a file conflict copies
     * the template's upload settings into the model and sends its file types to the front end.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        if (EVENT_LOAD_TEMPLATE.equals(callBackId)) {
            String eventArgs = this.getView().getPageCache().get("eventArgs");
            String isFileOverrite = this.getView().getPageCache().get("isFileOverrite");
            String isFlowOverrite = this.getView().getPageCache().get("isFlowOverrite");
            // No cached arguments means there is no pending load, so the callback returns without
            // clearing anything.
            if (org.apache.commons.lang3.StringUtils.isBlank(eventArgs)) {
                return;
            }
            if (MessageBoxResult.Yes.equals(result)) {
                Flow eventFlow = JsonUtil.fromJson(eventArgs, Flow.class);
                long templateFlowId = eventFlow.getId();
                Optional<FlowTemplate> templateFlowOptional = FlowTemplateFactory.getTemplateById(templateFlowId);
                // 1. 先将输入 / 输出参数直接添加到模板上
                if ("true".equals(isFlowOverrite) && templateFlowOptional.isPresent()) {
                    Flow templateFlow = templateFlowOptional.get().getFlow();
                    eventFlow.setStart(templateFlow.getStart());
                    eventFlow.setEnd(templateFlow.getEnd());
                    // 更新eventArgs
                    eventArgs = JsonUtil.toJson(eventFlow);
                }
                // 2. 将文件重置为模板的文件
                if ("true".equals(isFileOverrite)) {
                    getModel().setValue("maxuploadnums", templateFlowOptional.get().getMaxUploadNums());
                    getModel().setValue("isupload", templateFlowOptional.get().isUpload());
                    getModel().setValue("filetypes", templateFlowOptional.get().getFileTypes());
                    JSONObject jsonObject = GaiUtils.loadFileTypes(templateFlowOptional.get().getFileTypes(),false);
                    sendToVue((Object) jsonObject.getJSONObject("data"));
                }
            }
            // Whatever the answer, the cache entries are cleared and the arguments, changed only
            // on Yes, are passed to the designer as loadFlowTemplate.
            this.getView().getPageCache().remove("isFileOverrite");
            this.getView().getPageCache().remove("isFlowOverrite");
            this.getView().getPageCache().remove("eventArgs");
            getFlowDesigner().handleFlowEvent(EVENT_LOAD_TEMPLATE, eventArgs);
            logger.info(String.format("traceid=%s,customEvent-after-invokeEvent,time=%s", RequestContext.get().getTraceId(), new Date().getTime()));
        }
    }

    /**
     * 初始化AI任务流推荐问题节点的字段
     */
    private void initRecommendData() {
        // 优先从任务流中获取推荐问题节点的数据
        boolean initFinishByFlow = initRecommendDataByFlow();
        // 如果任务流中没有推荐问题节点，或任务流为空，则使用默认值
        if (!initFinishByFlow) {
            // Defaults are the QA generate way, 3 questions, the default prompt in both prompt
            // fields and the default similarity. The default prompt is formatted with a space for
            // %1$s and CRLF for %2$s, and its {{system.context.lang}} placeholder is left in the
            // text. String.valueOf keeps the float's short decimal form: 0.8f becomes BigDecimal
            // 0.8, whereas new BigDecimal(0.8f) is 0.800000011920928955078125.
            this.getModel().setValue(KEY_RECOMMEND_GENERATE_WAY, DEFAULT_RECOMMEND_WAY);
            this.getModel().setValue(KEY_RECOMMEND_NUM, DEFAULT_RECOMMEND_NUM);
            this.getModel().setValue(KEY_RECOMMEND_USER_PROMPT, DEFAULT_RECOMMEND_USER_PROMPT);
            this.getModel().setValue(KEY_RECOMMEND_USER_PROMPT_TAG, DEFAULT_RECOMMEND_USER_PROMPT);
            BigDecimal similarityValue = new BigDecimal(String.valueOf(RecommendNodeApplication.DEFAULT_SIMILARITY));
            this.getModel().setValue(KEY_RECOMMEND_SIMILARITY, similarityValue);
        }
    }

    /**
     * 尝试从流中获取推荐问题字段
     *
     * @return true - AI任务流存在推荐问题节点；false - AI任务流不存在推荐问题节点或流为空
     */
    private boolean initRecommendDataByFlow() {
        // Reads the stored record, not the flow now in the model, so an unsaved or template-loaded
        // flow does not feed these fields. A null id returns false so the defaults apply.
        Object idObj = this.getModel().getValue(KEY_ID);
        if (idObj == null) {
            return false;
        }
        // A non-Long id skips the lookup and returns false; a zero id on a new form falls back to
        // the pk in the show parameters, and a missing pk returns false.
        if (idObj instanceof Long) {
            long id = (long) idObj;
            // id为0时使用打开表单时设置的id
            if (id == 0) {
                FormShowParameter formShowParameter = getView().getFormShowParameter();
                if (formShowParameter instanceof BaseShowParameter) {
                    Object pkId = ((BaseShowParameter) formShowParameter).getPkId();
                    if (pkId == null) {
                        return false;
                    }
                    id = (long) pkId;
                }
            }
            QFilter flowFilter = new QFilter(KEY_ID, "=", id);
            // 加载保存的gai_process
            DynamicObject savedProcessDO = BusinessDataServiceHelper.loadSingle(getView().getEntityId(), new QFilter[]{flowFilter});
            // A missing record or a blank flow value also returns false.
            if (savedProcessDO != null) {
                Object flowObj = savedProcessDO.get(PROCESS_FLOW);
                if (flowObj != null && org.apache.commons.lang3.StringUtils.isNotBlank(flowObj.toString())) {
                    Flow flow = JsonUtil.fromBase64String(flowObj.toString());
                    // 只获取第一个推荐问题节点的字段值
                    List<Action> actionList = flow.getActions();
                    // Only the first RecommendAction is used; later ones are ignored, and a flow
                    // without one returns false.
                    for (Action action : actionList) {
                        if (action instanceof RecommendAction) {
                            RecommendAction recommendAction = (RecommendAction) action;
                            Boolean enable = recommendAction.getEnable();
                            String generateWay = recommendAction.getGenerateWay();
                            Integer generateNum = recommendAction.getGenerateNum();
                            Float similarity = recommendAction.getSimilarity();
                            // A missing similarity falls back to the default before being
                            // converted the same way as in initRecommendData.
                            similarity = similarity==null? RecommendNodeApplication.DEFAULT_SIMILARITY : similarity;
                            BigDecimal similarityValue = new BigDecimal(String.valueOf(similarity));
                            List<Long> repoIdList = recommendAction.getRepoIdList();
                            String llmNumber = recommendAction.getLlmNumber();
                            String userPrompt = recommendAction.getUserPrompt();
                            // 设置AI任务流推荐问题字段
                            this.getModel().setValue(KEY_RECOMMEND_ENABLE, enable);
                            this.getModel().setValue(KEY_RECOMMEND_GENERATE_WAY, generateWay);
                            this.getModel().setValue(KEY_RECOMMEND_NUM, generateNum);
                            this.getModel().setValue(KEY_RECOMMEND_QA_REPO, repoIdList.toArray());
                            this.getModel().setValue(KEY_RECOMMEND_SIMILARITY, similarityValue);
                            this.getModel().setValue(KEY_RECOMMEND_LLM, llmNumber);
                            this.getModel().setValue(KEY_RECOMMEND_USER_PROMPT, userPrompt);
                            this.getModel().setValue(KEY_RECOMMEND_USER_PROMPT_TAG, userPrompt);
                            // Model parameters are only set when present, so an empty value leaves
                            // the field as loaded.
                            String modelParams = recommendAction.getModelParams();
                            if (org.apache.commons.lang3.StringUtils.isNotEmpty(modelParams)) {
                                this.getModel().setValue(KEY_RECOMMEND_MODEL_PARAMS, modelParams);
                            }
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 根据适用场景初始化大模型下拉框
     */
    private void initLlmList() {
        // Fills the model dropdown with the choices for the process task type and this record's
        // id.
        ComboEdit llmComboEdit = (ComboEdit) this.getView().getControl(KEY_RECOMMEND_LLM);
        String id = String.valueOf(this.getModel().getValue("id"));
        List<ComboItem> llmComboItemList = GaiFieldTypeInitUtils.createLlmComboItem(LLMTaskType.PROCESS.getId(), id, true);
        if (!llmComboItemList.isEmpty()) {
            llmComboEdit.setComboItems(llmComboItemList);
            String llmNumber = (String) this.getModel().getValue(KEY_RECOMMEND_LLM);
            Set<String> llmNumberSet = llmComboItemList.stream().map(ComboItem::getValue).collect(Collectors.toSet());
            // 如果是新建或者原来的大模型被删除了，默认选中有实例的大模型
            if (org.apache.commons.lang3.StringUtils.isBlank(llmNumber) || !llmNumberSet.contains(llmNumber)) {
                // When no model is chosen, or the chosen number is no longer offered, the first
                // item whose caption contains the localized instance-configured marker is
                // selected; if none matches, the previous value stays.
                for (ComboItem comboItem : llmComboItemList) {
                    LocaleString caption = comboItem.getCaption();
                    if (caption != null && caption.getLocaleValue().contains(ResManager.loadKDString("实例已配置", "GaiProcessPlugin_15173767", "ai-gai-plugin"))) {
                        this.getModel().setValue(KEY_RECOMMEND_LLM, comboItem.getValue());
                        // 选中有实例的大模型后，直接跳过
                        break;
                    }
                }
            }
        } else {
            // With no models available, both the value and the dropdown items are cleared.
            this.getModel().setValue(KEY_RECOMMEND_LLM, null);
            llmComboEdit.setComboItems(null);
        }
    }

    /**
     * Builds the recommend node from the form fields; customEvent inserts it into forwarded flow
     * events. Each QA repo row holds the referenced repository object at property index 1, and
     * that object's ID is collected in row order. The question count and similarity are read as
     * BigDecimal and narrowed with intValue and floatValue, so 3 stays 3 and 0.8 becomes 0.8f.
     */
    public RecommendAction buildRecommendNode() {
        // 获取推荐问题字段数据
        Boolean recommendEnable = (Boolean) this.getModel().getValue(KEY_RECOMMEND_ENABLE);
        List<Long> repoIdList = new ArrayList<>();
        MulBasedataDynamicObjectCollection repoColl = (MulBasedataDynamicObjectCollection) this.getModel().getValue(KEY_RECOMMEND_QA_REPO);
        for (DynamicObject dynamicObject : repoColl) {
            DynamicObject repoDO = ((DynamicObject) dynamicObject.get(1));
            long repoId = repoDO.getLong(KEY_ID);
            repoIdList.add(repoId);
        }
        String generateWay = (String) this.getModel().getValue(KEY_RECOMMEND_GENERATE_WAY);
        String llmNumber = (String) this.getModel().getValue(KEY_RECOMMEND_LLM);
        String userPrompt = (String) this.getModel().getValue(KEY_RECOMMEND_USER_PROMPT);
        String userPromptLongStr = (String) this.getModel().getValue(KEY_RECOMMEND_USER_PROMPT_TAG);
        // 优先使用长文本保存的用户提示词
        userPrompt = org.apache.commons.lang3.StringUtils.isNotBlank(userPromptLongStr) ? userPromptLongStr : userPrompt;
        BigDecimal generateNum = (BigDecimal) this.getModel().getValue(KEY_RECOMMEND_NUM);
        BigDecimal similarity = (BigDecimal) this.getModel().getValue(KEY_RECOMMEND_SIMILARITY);

        // 添加推荐问题节点
        RecommendAction recommendAction = new RecommendAction();
        recommendAction.setEnable(recommendEnable);
        recommendAction.setName(ProcessNodeType.RecommendQuestion.getName());
        recommendAction.setType(String.valueOf(ProcessNodeType.RecommendQuestion.getValue()));
        recommendAction.setGenerateWay(generateWay);
        recommendAction.setGenerateNum(generateNum.intValue());
        recommendAction.setRepoIdList(repoIdList);
        recommendAction.setSimilarity(similarity.floatValue());
        recommendAction.setLlmNumber(llmNumber);
        recommendAction.setUserPrompt(userPrompt);
        Object modelParamsObj = this.getModel().getValue(KEY_RECOMMEND_MODEL_PARAMS);
        String modelParamsValue = modelParamsObj != null ? modelParamsObj.toString() : null;
        // An empty parameter string becomes null in the node.
        recommendAction.setModelParams(org.apache.commons.lang3.StringUtils.isNotEmpty(modelParamsValue) ? modelParamsValue : null);
        return recommendAction;
    }

    /**
     * Copies the stored process record, not the unsaved form state, into a new template: name,
     * flow, descriptions, group and upload settings. The template gets a fresh id, no number, the
     * current user as creator and modifier, the current time, status A, the current org in all
     * three org fields, enabled and not preset. On a failed save its message is shown; otherwise
     * the new template opens read-only in a new main tab.
     */
    private void saveAsTemplate() {
        String processFormId = GaiFormIdEnum.GAI_PROCESS.getId();
        String templateFormId = GaiFormIdEnum.GAI_PROCESS_TEMPLATE.getId();
        QFilter idFilter = new QFilter("ID", "=", this.getModel().getValue("ID"));
        DynamicObject processDO = BusinessDataServiceHelper.loadSingle(processFormId, new QFilter[]{idFilter});
        DynamicObject templateDO = BusinessDataServiceHelper.newDynamicObject(templateFormId);
        RequestContext rc = RequestContext.get();
        long currUserId = rc.getCurrUserId();
        long currOrgId = rc.getOrgId();
        DynamicObject org = BusinessDataServiceHelper.loadSingle(currOrgId, "bos_org", String.format("%s,%s,%s", "id", "name", "number"));
        Date currDate = KDDateUtils.now();
        // 复制过程
        templateDO.set("name", processDO.get("name"));
        templateDO.set(PROCESS_FLOW, processDO.get(PROCESS_FLOW));
        templateDO.set(KEY_DESC, processDO.get(KEY_DESC));
        templateDO.set(KEY_SERVICEDESC, processDO.get(KEY_SERVICEDESC));
        templateDO.set("group", processDO.get("group"));
        templateDO.set("isupload",processDO.get("isupload"));
        templateDO.set("maxuploadnums",processDO.get("maxuploadnums"));
        templateDO.set("filetypes",processDO.get("filetypes"));
        // 创建过程
        long genId = ID.genLongId();
        // The generated id is kept in genId so the form opened after saving can show exactly this
        // template.
        templateDO.set("id", genId);
        templateDO.set("number", null);
        //创建人
        templateDO.set("creator", currUserId);
        templateDO.set("modifier", currUserId);
        // 创建时间
        templateDO.set("createtime", currDate);
        templateDO.set("modifytime", currDate);
        //数据状态
        templateDO.set("status", "A");
        //组织
        templateDO.set("org", org);
        templateDO.set("createorg", org);
        templateDO.set("useorg", org);
        // 设置默认启用
        templateDO.set("enable", EnableEnum.YES.getKey());
        templateDO.set("ispreset", EnableEnum.NO.getKey());
        // 保存模板
        OperationResult opResult = SaveServiceHelper.saveOperate(
                templateFormId, new DynamicObject[]{templateDO}, OperateOption.create());
        if (!opResult.isSuccess()) {
            this.getView().showErrorNotification(OperationResultUtil.getOperationResultMessage(opResult));
            return;
        }
        // 打开保存模板表单页面
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setPkId(genId);
        billShowParameter.setFormId(templateFormId);
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.MainNewTabPage);
        billShowParameter.setOpenStyle(openStyle);
        billShowParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(billShowParameter);
    }

    /**
     * 删除空行
     */
    private void deleteEmptyRows() {
        // Indices are collected first and deleted in one call, so removing a row cannot shift rows
        // still to be checked. Rows with questions "a", blank, "b" and whitespace give indices 1
        // and 3.
        int entryRowCount = this.getModel().getEntryRowCount(ENTRY_SUGGESTED_ASK);
        List<Integer> deleteRowIndexList = new ArrayList<>(entryRowCount);
        for (int i = 0; i < entryRowCount; i++) {
            Object ask = this.getModel().getValue(ENTRY_PROP_QUESTION, i);
            if (StringUtils.isBlank(ask)) {
                deleteRowIndexList.add(i);
            }
        }
        if (deleteRowIndexList.isEmpty()) {
            return;
        }
        this.getModel().deleteEntryRows(ENTRY_SUGGESTED_ASK, deleteRowIndexList.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * First half of template loading, triggered by loadFlowTemplate from the flow control. It
     * decides whether the template's upload settings conflict with the process and whether both
     * sides define their own start and end parameters, stores both answers in the page cache, and
     * then either asks the user, finishing in confirmCallBack, or loads the template at once. A
     * template id with no template ends the handling without loading.
     */
    private void handleTemplateParamAddition(String eventArgs) {
        Flow eventFlow = JsonUtil.fromJson(eventArgs, Flow.class);
        long templateFlowId = eventFlow.getId();
        // isFlowOverrite starts true and is cleared when the template has no parameters of its
        // own; flag records whether the template still needs loading at the end.
        Boolean isFileOverrite = false;
        Boolean isFlowOverrite = true;
        Boolean flag = true;
        Optional<FlowTemplate> flowTemplateOptional = FlowTemplateFactory.getTemplateById(templateFlowId);
        if (!flowTemplateOptional.isPresent()) {
            return;
        }
        String resourceType = flowTemplateOptional.get().getFileTypes();
        int maxuploadnums = flowTemplateOptional.get().getMaxUploadNums();
        Boolean isupload = flowTemplateOptional.get().isUpload();

        // A null isupload on the process counts as off.
        Object processIsUpload = this.getModel().getValue("isupload");
         Boolean upload = processIsUpload!=null?(Boolean) processIsUpload:false;

        // Process upload off with template upload on copies the template's count, switch and file
        // types right away and sends the types to the front end, with no conflict; template upload
        // off keeps the process settings; both on is a conflict that needs confirmation.
        if(!upload && isupload){// 任务流未开启上传，模板开启上传
            isFileOverrite = false;
            getModel().setValue("maxuploadnums", maxuploadnums);
            getModel().setValue("isupload",isupload);
            getModel().setValue("filetypes",resourceType);

            JSONObject jsonObject = GaiUtils.loadFileTypes(resourceType,false);
            sendToVue((Object) jsonObject.getJSONObject("data"));
        }else if((!isupload && upload) || (!isupload && !upload)){// 模板未开启上传，不配置文件
            isFileOverrite = false;
        }else{
            isFileOverrite = true;
        }
        this.getView().getPageCache().put("isFileOverrite",String.valueOf(isFileOverrite));


        Flow templateFlow = flowTemplateOptional.get().getFlow();
        Start templateStart = templateFlow.getStart();
        End templateEnd = templateFlow.getEnd();

        // A template with non-system start inputs or any end outputs keeps the flow-conflict check
        // alive and leaves the flags as set; otherwise it is loaded here with the unchanged event
        // arguments, and isFlowOverrite and flag are cleared.
        if ((templateStart != null && !isStartParamEmpty(templateStart))
                || (templateEnd != null && !templateEnd.getOutputParams().isEmpty())) {

        } else {
            // 1. 如果模板开始参数和结束参数均为空，直接加载模板
            getFlowDesigner().handleFlowEvent(EVENT_LOAD_TEMPLATE, eventArgs);
            isFlowOverrite = false;
            flag = false;
        }
        // 获取当前任务流数据
        String currentFlowStr = (String) this.getModel().getValue(PROCESS_FLOW);
        Flow currentFlow = JsonUtil.fromBase64String(currentFlowStr);
        // 2. 模版加载的时候忽略推荐问题节点
        RecommendNodeUtil.removeRecommendNode(currentFlow);
        // Start and end are read after the recommend node is removed from the current flow.
        Start currentStart = currentFlow.getStart();
        End currentEnd = currentFlow.getEnd();

        // A flow conflict needs parameters on both sides: the template, through the still-true
        // flag, and the current flow, through non-system start inputs or end outputs. A template
        // start input "query" with a current end output "answer" gives true.
        isFlowOverrite = isFlowOverrite &&
                (currentStart != null && !isStartParamEmpty(currentStart) || (currentEnd != null && !currentEnd.getOutputParams().isEmpty()));
        this.getView().getPageCache().put("isFlowOverrite",String.valueOf(isFlowOverrite));

        // Each conflict combination caches the arguments and shows a Yes/No prompt naming the
        // conflicts; confirmCallBack completes the load.
        if (isFlowOverrite && isFileOverrite) {
            this.getView().getPageCache().put("eventArgs", eventArgs);
            this.getView().showConfirm(ResManager.loadKDString("1、输入 / 输出参数冲突，模板参数将追加至任务流（重名舍弃）；%1$s2、附件配置冲突，将用模板覆盖。%1$s是否确定执行？",
                    "GaiProcessPlugin_32", "ai-gai-plugin", new Object[]{"\r\n"}), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(EVENT_LOAD_TEMPLATE));
        } else if (isFlowOverrite && !isFileOverrite) {
            this.getView().getPageCache().put("eventArgs", eventArgs);
            this.getView().showConfirm(ResManager.loadKDString("输入 / 输出参数冲突，模板参数将追加至任务流（重名舍弃）；%s是否确定执行？",
                    "GaiProcessPlugin_33", "ai-gai-plugin", new Object[]{"\r\n"}), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(EVENT_LOAD_TEMPLATE));
        } else if(!isFlowOverrite && isFileOverrite){
            this.getView().getPageCache().put("eventArgs", eventArgs);
            this.getView().showConfirm(ResManager.loadKDString("附件配置冲突，将用模板覆盖。%s是否确定执行？",
                    "GaiProcessPlugin_34", "ai-gai-plugin", new Object[]{"\r\n"}), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(EVENT_LOAD_TEMPLATE));
        }  else if(flag){
            // json string中把开始节点和结束节点信息替换
            eventFlow.setStart(templateStart);
            // Reached when files do not conflict and the template has its own parameters but the
            // current flow has none, so the template's start and end are taken over without
            // asking.
            eventFlow.setEnd(templateEnd);
            getFlowDesigner().handleFlowEvent(EVENT_LOAD_TEMPLATE, JsonUtil.toJson(eventFlow));
            logger.info(String.format("traceid=%s,customEvent-after-invokeEvent,time=%s", RequestContext.get().getTraceId(), new Date().getTime()));
        }

    }

    /**
     * True when the start node has no params, nothing under its input param group, or only names
     * from SYSTEM_PARAMS. For inputs system.user_input and query, the loop skips the first and
     * returns false at query.
     */
    private boolean isStartParamEmpty(Start start){
        Map<String, Map<String, ParamDefinition>> params = start.getParams();
        if( params==null || params.isEmpty()){
            return true;
        }
        Map<String, ParamDefinition> inputParams = params.get(start.getInputParamGroup());
        if(inputParams==null || inputParams.isEmpty()){
            return true;
        }
        for(String paramName: inputParams.keySet()){
            if(SYSTEM_PARAMS.contains(paramName)){
                continue;
            }
            return  false;
        }
        return true;
    }


    /**
     * 更新编辑后的提示词
     */
    private void updatePromptContent() {
        // Text is written back only while the full-screen tab is active; otherwise the call does
        // nothing, which lets handleSaveFlowEvent call it unconditionally.
        Tab tab = this.getControl(TAB_AP);
        String currentTab = tab.getCurrentTab();
        if (!TAB_FULL_SCREEN.equals(currentTab)) {
            return;
        }

        String editFieldKey = getView().getPageCache().get(CACHE_EDIT_FIELD_KEY);
        String nodeConfigPageId = getView().getPageCache().get(CACHE_NODE_CONFIG_PAGE_ID);
        String currentPageId = this.getView().getPageId();
        // 流程配置进来的直接更新到当前界面上
        if (org.apache.commons.lang3.StringUtils.equals(nodeConfigPageId, currentPageId)) {
            // Edit from this page's recommend prompt: both prompt fields receive the text, the
            // field is re-enabled, and the full-screen fields and cache keys are cleared before
            // the refresh.
            this.getView().setEnable(true, KEY_RECOMMEND_USER_PROMPT);
            this.getModel().setValue(KEY_RECOMMEND_USER_PROMPT, this.getModel().getValue(KEY_FULL_SCREEN_TEXT_TAG));
            this.getModel().setValue(KEY_RECOMMEND_USER_PROMPT_TAG, this.getModel().getValue(KEY_FULL_SCREEN_TEXT_TAG));
            // 切换到流程面板
            tab.activeTab(TAB_FLOW);
            this.getModel().setValue(KEY_FULL_SCREEN_TEXT, "");
            this.getModel().setValue(KEY_FULL_SCREEN_TEXT_TAG, "");
            this.getView().getPageCache().remove(CACHE_NODE_CONFIG_PAGE_ID);
            this.getView().getPageCache().remove(CACHE_EDIT_FIELD_KEY);
            this.getView().updateView(KEY_RECOMMEND_USER_PROMPT);
            return;
        }
        // Edit from a node property page: the text goes into that view's field and its _tag field,
        // its editing-field marker is removed and the field re-enabled.
        IFormView nodePropertyView = getFlowDesigner().getEditingContext().getService(ViewService.class).getNodePropertyView();
        // 更新属性页面的值
        nodePropertyView.getModel().setValue(editFieldKey, this.getModel().getValue(KEY_FULL_SCREEN_TEXT_TAG));
        nodePropertyView.getModel().setValue(editFieldKey + "_tag", this.getModel().getValue(KEY_FULL_SCREEN_TEXT_TAG));
        nodePropertyView.getPageCache().remove(CACHE_EDITING_FIELD_KEY);
        nodePropertyView.setEnable(true, editFieldKey);
        // The property view is updated and its pending actions sent from this view so the client
        // sees the new value before the tab switches back.
        nodePropertyView.updateView();
        // 返回页面发送事件以更新集合的值
        this.getView().sendFormAction(nodePropertyView);
        // 切换到流程面板
        tab.activeTab(TAB_FLOW);
        this.getModel().setValue(KEY_FULL_SCREEN_TEXT, "");
        this.getModel().setValue(KEY_FULL_SCREEN_TEXT_TAG, "");
        this.getView().getPageCache().remove(CACHE_NODE_CONFIG_PAGE_ID);
        this.getView().getPageCache().remove(CACHE_EDIT_FIELD_KEY);
    }

    /**
     * 显示提示词模版表单页面
     */
    private void showPromptTemplateForm() {
        // Opens the prompt template picker only while a node config page is recorded and still
        // reachable from this view; otherwise nothing happens.
        String nodeConfigPageId = this.getView().getPageCache().get(CACHE_NODE_CONFIG_PAGE_ID);
        // 获取节点配置页面
        IFormView childView = this.getView().getView(nodeConfigPageId);
        if (childView == null) {
            return;
        }
        // Single-select lookup over enabled prompt templates in a 1080 by 700 modal tree list.
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId(GaiFormIdEnum.GAI_PROMPT_TEMPLATE.getId());
        // 树列表 form id
        lsp.setFormId("bos_templatetreelistf7");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setShowTitle(false);
        lsp.setMultiSelect(false);
        lsp.setCustomParam("enable", EnableEnum.YES.getKeyStr());
        lsp.setLookUp(true);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("700");
        inlineStyleCss.setWidth("1080");
        lsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        // The close callback names LLMFlowConfigPlugin.ShowLLMCloseCallBack as its class and the
        // node config page id as its action id, so the chosen template is handled there and not in
        // closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(LLMFlowConfigPlugin.ShowLLMCloseCallBack.class.getName(), childView.getPageId());
        lsp.setCloseCallBack(closeCallBack);
        this.getView().showForm(lsp);
    }

    /**
     * Entered from preStartFlowDebug under the page lock. validateFlow returning true means
     * cancel, and unsaved changes also stop the run with a message listing them; only a valid,
     * saved flow switches to the flow tab and starts debugging.
     */
    private void startDebug() {
        // 如果校验失败，直接过滤掉
        boolean cancel = getFlowDesigner().getEditingContext().getService(ValidateService.class).validateFlow();
        if (cancel) {
            return;
        }
        // 如果数据已修改，提示保存
        if (this.getModel().getDataChanged()) {
            String message = String.format(ResManager.loadKDString("当前任务流数据已修改，请先保存, 改动内容：%s。",
                    "GaiProcessPlugin_29", "ai-gai-plugin"), this.getModel().getChangeDesc());
            this.getView().showTipNotification(message);
            return;
        }
        Tab tab = this.getControl(TAB_AP);
        tab.activeTab(TAB_FLOW);
        getFlowDesigner().handleFlowEvent(FlowRequestActionType.startFlowDebug.name(), "");
    }

    /**
     * Entered from beforeSaveFlow under the page lock. Pending full-screen text is written back
     * first so validation and the saved flow include it.
     */
    private void handleSaveFlowEvent() {
        // 1. 更新编辑过的提示词
        updatePromptContent();
        ViewService viewService = getFlowDesigner().getEditingContext().getService(ViewService.class);
        boolean isCancel = getFlowDesigner().getEditingContext().getService(ValidateService.class).validateFlow();
        if (isCancel) {
            return;
        }

        // 校验名称
        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
        OrmLocaleValue desc = (OrmLocaleValue) getModel().getValue(KEY_SERVICEDESC);
        // A blank name or service description only sets the flow as the current edit target; it
        // does not stop the save.
        if (org.apache.commons.lang3.StringUtils.isBlank(name.toString())
                || org.apache.commons.lang3.StringUtils.isBlank(desc.toString())) {
            viewService.setCurrentEditFlow(true);
        }
        // 校验文件类型
        Boolean isupload = (Boolean) getModel().getValue("isupload");
        String filetypes = (String) getModel().getValue("filetypes");
         // Upload switched on with no file types stops the save: a null or empty string, or a JSON
         // array without items such as [], all count as none.
         if(isupload &&  (org.apache.commons.lang3.StringUtils.isEmpty(filetypes) || JSONArray.parseArray(filetypes).isEmpty())){

             getView().showTipNotification(ResManager.loadKDString("请设置文件类型","GaiAgentFormPlugin_1005","ai-gai-plugin"));
             viewService.setCurrentEditFlow(true);
             return;
         }


        // 保存前，删除所有的空行
        deleteEmptyRows();
        // 修改引擎工具按钮为可用
        getView().setEnable(Boolean.TRUE, KEY_ENGINE_TOOL);

        // 更新isnew标记
        this.getModel().setValue("isnew", true);
        // The save-as-template bar is re-enabled only for variable-mode flows; old flows have it
        // hidden by isOldProcess.
        if (!isOldProcess()) {
            // 修改保存模版按钮为可用
            getView().setEnable(Boolean.TRUE, BAR_SAVE_AS_TEMPLATE);
        }
        // 尝试关闭代码编辑器
        boolean isClosed = getFlowDesigner().getEditingContext().getService(ViewService.class).tryCloseCodeEditFlex(true);
        // 关闭了代码编辑器时直接返回
        if (isClosed) {
            // When the code editor was open and got closed, this call ends without sending
            // saveFlow.
            return;
        }
        // Completes the round trip begun in beforeItemClick by sending saveFlow to the front-end
        // flow control.
        CustomControlAction action = new CustomControlAction("saveFlow");
        getFlowDesigner().getEditingContext().getService(FlowActionService.class).sendAction(action);
    }


}
