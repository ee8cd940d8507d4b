/*
 * Connects the assistant side panel's custom controls to the chat engine: it answers the front
 * end's events and pushes results back to the panel. assistantFormInit prepares the panel. If the
 * user has no licence, the panel gets a reduced config. Otherwise the code creates or reuses a
 * slide context and sends its GaiInitConfig. customEvent accepts events from three control keys
 * and passes them to invokeCustomEvent, which branches on the RequestActionType name. Most
 * branches look up the Context cached in FlowCacheData under the chat session id. They then either
 * set a result map on the calling control or push the result through PushMsgService. The page
 * cache holds state shared across calls: the chat session id, panel visibility, a temporary skill
 * list and an agreement-shown flag. closedCallBack reads this state when the privacy dialogs
 * close.
 */
package kd.ai.gai.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.aicreator.dto.IndicatorResult;
import kd.ai.gai.core.aicreator.utils.MarkdownToWordConverter;
import kd.ai.gai.core.aicreator.utils.ReportGenerateUtils;
import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.dto.agent.AgentSample;
import kd.ai.gai.core.domain.dto.agent.ChatMessageDTO;
import kd.ai.gai.core.domain.dto.agent.ChatSessionDTO;
import kd.ai.gai.core.domain.dto.agent.ChatSessionPageQuery;
import kd.ai.gai.core.domain.dto.agent.Feedback;
import kd.ai.gai.core.domain.dto.agent.PageQuery;
import kd.ai.gai.core.domain.dto.agent.PageResult;
import kd.ai.gai.core.domain.dto.agent.annotations.FormAnnotation;
import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.domain.vo.SuggestedAskData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.RootPageIdContext;
import kd.ai.gai.core.engine.json.FlowRuntimeParserConfig;
import kd.ai.gai.core.engine.message.AskUserCallbackMessage;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.engine.message.ForwardMessage;
import kd.ai.gai.core.enuz.ForwardType;
import kd.ai.gai.core.enuz.RequestActionType;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.TipsTypeEnum;
import kd.ai.gai.core.file.FilePreview;
import kd.ai.gai.core.flow.runtime.FlowEngine;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.helper.GptPrivacyHelper;
import kd.ai.gai.core.privacy.PrivacyAgreementSignProvider;
import kd.ai.gai.core.privacy.model.PrivacyAgreementType;
import kd.ai.gai.core.rag.parser.DocParser;
import kd.ai.gai.core.service.AssistantService;
import kd.ai.gai.core.service.ProcessService;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.SkillService;
import kd.ai.gai.core.service.agent.AgentService;
import kd.ai.gai.core.service.agent.AgentServiceService;
import kd.ai.gai.core.service.agent.AnnotationService;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.ReportGenAgentService;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.core.util.MaaSUtils;
import kd.ai.gai.core.util.ProductUtil;
import kd.ai.gai.core.util.PropertiesLoader;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.gai.plugin.h5.DeepSeekChatHelper;
import kd.ai.gai.plugin.utils.VersionCompatibilityUtils;
import kd.ai.gai.vipknowledge.KnowledgeService;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 *  助手父插件
 *
 */
public class AbstractGaiAssistantPlugin extends AbstractFormPlugin {

    /**
     * 保存助手侧面栏的展现状态
     */
    protected final static String CONTROL_VISIBLE_STATUS = "control_visible_status";
    private static final Log log = LogFactory.getLog(AbstractGaiAssistantPlugin.class);
    /**
     * Image file service; generateWord uses it to open the stream for a report's header picture.
     */
    private final static FileService imageFileService = FileServiceFactory.getImageFileService();
    /**
     * Page-cache key prefix; getTempSkillList appends the model's id, so a record with id 123 uses
     * key "skill_id_list_cache123".
     */
    public static final String TEMP_SKILL_LIST = "skill_id_list_cache";
    /* 应用ID */
    private final static String GAI_APP_ID = "3ACHGCGWU9MJ";
    /**
     * Custom show-parameter name read only on the unlicensed init path. It is expected as a String
     * and parsed with Boolean.parseBoolean, so only "true" in any letter case turns it on.
     */
    protected static final String DEFAULT_IFRAME_INPUT = "defaultIframeInput";
    /**
     * Privacy document addresses loaded from ai-gai-core.properties; showUserAgreement opens
     * OVERSEAS_URL for overseas products and URL otherwise, and only when signing is done by the
     * platform.
     */
    public final static String URL = PropertiesLoader.getProperty("ai-gai-core.properties", "model_privacy_url");
    public final static String OVERSEAS_URL = PropertiesLoader.getProperty("ai-gai-core.properties", "model_overseas_privacy_url");

    @Override
    public void preOpenForm(PreOpenFormEventArgs e){
        // 判断应用是否被禁用
        Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
        // The form is cancelled before it opens whenever the application id is in the platform's
        // disabled-app set.
        if(disabledAppIds.contains(GAI_APP_ID)){
            e.setCancel(true);
        }
    }

    /**
     * Sends the initial config to the "gpt_gai" control. Outside isGalaxyProduct, users who cannot
     * open the side panel get a reduced config and the method returns early. In that case no
     * context is created, no visibility status is cached and no assistant id is cached. Otherwise
     * a slide context is created or reused, and its chat session id is the one used from then on.
     */
    public void assistantFormInit(IFormView formView, String chatSessionId, long assId, String selectedProcessId) {

        Long userId = RequestContext.get().getCurrUserId();
        boolean permissionShow = GaiUtils.canOpenSide(userId);
        CustomControl ctrl = (CustomControl) getControl("gpt_gai");
        if (!ProductUtil.isGalaxyProduct() && !permissionShow) {
            // The licence tip is shown only when the panel runs inside the form designer, so that
            // ordinary pages open silently without the panel content.
            if (isFormDev(formView)) {
                log.info("GAI TEMP show tips");
                formView.showMessage(ResManager.loadKDString("当前功能依赖Agent 平台许可，请联系管理员。",
                        "AbstractGaiAssistantPlugin_2", "ai-gai-plugin"));
            }
            SLIDEENV slideenv = getSlideenv();
            GaiInitConfig gaiInitConfig = new GaiInitConfig(Boolean.FALSE, Boolean.FALSE, slideenv);
            //存储pageId进缓存
            boolean isAdmin = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
            // Only administrators get this page's id stored under the global session id, even on
            // the unlicensed path.
            if (isAdmin) {
                FlowCacheData.putCache(RequestContext.get().getGlobalSessionId(), "pageId", getView().getPageId());
            }
            Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
            gaiInitConfig.setDefaultIframeInput(Boolean.parseBoolean((String)customParams.getOrDefault(DEFAULT_IFRAME_INPUT, "false")));
            ctrl.setData(ResultVoHelper.buildInitial(gaiInitConfig));
            // The early return skips context creation, so getChatSessionId stays empty for this
            // page until another path stores a session.
            return;
        }
        // The session id returned in the context can differ from the one passed in, so the rest of
        // the method reads context.getChatSessionId() rather than the argument.
        RootPageIdContext context = GaiUtils.newContextInSlide(formView, chatSessionId, assId);
        Map<String, String> crossPageData = context.getData();
        GaiInitConfig gaiInitConfig = GaiUtils.getInitGaiConfig(crossPageData, formView, context.getChatSessionId(), assId);
        // A caller-chosen process overrides the config's selection only when the id is non-empty.
        if (StringUtils.isNotEmpty(selectedProcessId)) {
            gaiInitConfig.setSelectedProcessId(selectedProcessId);
        }
        if (ctrl != null) {
            ctrl.setData(ResultVoHelper.buildInitial(gaiInitConfig));
        }
        // Stored as "true" or "false"; the statusChanged event later overwrites the same key when
        // the user toggles the panel.
        formView.getPageCache().put(CONTROL_VISIBLE_STATUS, String.valueOf(gaiInitConfig.getSwitchSide()));
        // Records this session's assistant id in its per-session app cache.
        cacheAssistantInfo(gaiInitConfig);
    }

    /**
     * Convenience overload with no preselected process.
     */
    public void assistantFormInit(IFormView formView, String chatSessionId, long assId) {
        assistantFormInit(formView, chatSessionId, assId, null);
    }

    /**
     * True only when the "formId" custom parameter equals the form-designer id exactly; a missing
     * or empty parameter gives false.
     */
    public static boolean isFormDev(IFormView formView) {
        String formId = (String) formView.getFormShowParameter().getCustomParam("formId");
        if (StringUtils.isNotEmpty(formId) && formId.equals("bos_devpn_formdesign")) {
            return true;
        }
        return false;
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A pending process is started only when this page already holds a chat session id in its
        // page cache.
        if (getChatSessionId() != null){
            Context context = FlowCacheData.getContext(getChatSessionId());
            GaiUtils.startProcessIfHas(context, getView());
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        String eventArgs = e.getEventArgs();
        String eventName = e.getEventName();

        // Only these three control keys are answered; events from any other control are ignored.
        if (key.equals("gpt_gai")
                || key.equals("gpt_skill")
                || key.equals("gai_optimization_stream")) {
            // Any exception from the dispatch is logged and shown as an error notification. It is
            // then also sent as an assistant-error payload to the control that raised the event,
            // so the front end can leave its waiting state.
            try {
                invokeCustomEvent(eventName, eventArgs, key);
            } catch (Exception e1) {
                log.error(e1);
                String message = e1.getMessage();
                getView().showErrorNotification(message);
                String chatSessionId = getChatSessionId();
                // The session id comes from the page cache here, not from the request, and may be
                // null if the page never got a session.
                Map<String, Object> resultMap = ResultVoHelper.buildErrMsg(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.ERR_ASSISTANT, message),
                        chatSessionId, FlowCacheData.getContext(chatSessionId));
                CustomControl customControl = (CustomControl) getControl(key);
                customControl.setData(resultMap);
            }
        }
    }


    /**
     * The event name must match a RequestActionType constant exactly, because valueOf throws for
     * any other name and customEvent catches it. Empty arguments become an empty JSONObject so
     * that the branches can read missing fields as null.
     */
    private void invokeCustomEvent(String eventName, String eventArgs, String controlKey) {
        log.info("customEventTime:{} {}", eventName, System.currentTimeMillis());
        RequestActionType requestActionType = RequestActionType.valueOf(eventName);
        JSONObject requestData = StringUtils.isNotEmpty(eventArgs) ? JSON.parseObject(eventArgs) : new JSONObject();

        CustomControl customControl = (CustomControl) getControl(controlKey);
        Map<String, Object> resultMap = new HashMap<>();

        // The id in the request wins. Otherwise the page-cache session is used, except for
        // newChat, where an empty id is passed on unchanged to newContextInSlide.
        String chatSessionId = requestData.getString("id");
        if (StringUtils.isEmpty(chatSessionId) && !StringUtils.equalsIgnoreCase(requestActionType.name(), RequestActionType.newChat.name())) {
            chatSessionId = getChatSessionId();
        }
        Context context = null;
        String pageId = getView().getPageId();

        // Branches that return skip the final setData. Branches that push through PushMsgService
        // or call setData themselves leave resultMap empty, so nothing more is sent to the
        // control.
        switch (requestActionType) {
            case initial:
                SLIDEENV slideenv = getSlideenv();
                // Initial config is answered only when the "slideEnv" custom parameter is
                // ASSISTANT; any other value or a missing value sends nothing.
                if (slideenv != SLIDEENV.ASSISTANT) {
                    return;
                }
                //在命令的上下文中，直接拿chatSessionId对应的Context
                if (StringUtils.isEmpty(chatSessionId)) {
                    chatSessionId = GaiUtils.newContextInSlide(getView(), chatSessionId, getAssId()).getChatSessionId();
                }
                context = FlowCacheData.getContext(chatSessionId);
                GaiInitConfig gaiInitConfig = new GaiInitConfig(chatSessionId);
                // Whether the user agreed comes from the context's user id. The icon is hidden
                // while the tenant has not agreed.
                gaiInitConfig.setUserAgree(GptPrivacyHelper.isUserAgree(context.getUserId()));
                if (!GptPrivacyHelper.isTenantAgree(RequestContext.get().getTenantId())) {
                    gaiInitConfig.setShowIcon(Boolean.FALSE);
                }

                resultMap = ResultVoHelper.buildInitial(gaiInitConfig);
                // The context is stored back before startProcessIfHas runs on it.
                FlowCacheData.putContext(chatSessionId, context);
                GaiUtils.startProcessIfHas(context, getView());
                break;
            case newChat:
                // After a new slide context is created, the id is read back from the page cache
                // rather than from the request. The request timestamp is echoed in the reply only
                // when one was sent.
                GaiUtils.newContextInSlide(getView(), chatSessionId, getAssId());
                chatSessionId = getChatSessionId();
                context = FlowCacheData.getContext(chatSessionId);
                JSONObject dataJo = new JSONObject();
                dataJo.put("id", chatSessionId);
                String timestamp = requestData.getString("timestamp");
                if (StringUtils.isNotEmpty(timestamp)) {
                    dataJo.put("timestamp", timestamp);
                }
                resultMap = ResultVoHelper.buildResult(ResultActionType.newChat.name(), dataJo, context);
                break;
            case chat:
                resultMap = sendChat(chatSessionId, requestData);
                break;
            case confirmCard:
                // The pending ask-user callback sits in the session cache under the session id
                // plus "_ASK_USER". Reading it also removes it, so a repeated confirm finds
                // nothing and does nothing.
                String askUserCallBackStr = FlowCacheData.getAndRemoveCache(chatSessionId, chatSessionId + "_ASK_USER");
                if (StringUtils.isNotBlank(askUserCallBackStr)) {
                    context = FlowCacheData.getContext(chatSessionId);
                    AskUserCallbackMessage askUserCallbackMessage = JSONObject.parseObject(
                            askUserCallBackStr, AskUserCallbackMessage.class, new FlowRuntimeParserConfig(), new Feature[0]);
                    // Options the user chose; when absent the message gets an empty list rather
                    // than null.
                    List<String> confirmOptions = (List<String>) requestData.getOrDefault("confirmOptions", new ArrayList<>(0));
                    askUserCallbackMessage.setConfirmOptions(confirmOptions);
                    // The context takes the assistant round id recorded in the callback and is
                    // cached again, before trace data is restored and the flow engine is resumed
                    // with Errors.OK.
                    String assistantRoundId = askUserCallbackMessage.getAssistantRoundId();
                    context.setRoundId(assistantRoundId);
                    FlowCacheData.putContext(context.getChatSessionId(), context);
                    MaaSUtils.restoreTraceData(context);
                    FlowEngine.signal(askUserCallbackMessage, askUserCallbackMessage, Errors.OK);
                }
                break;
            case openWorkFlow:
                // All fields are passed straight to GaiUtils.openApp; this branch sends no result
                // map.
                String crossPageData = requestData.getString("crossPageData");
                String appNumber = (String) requestData.get("appNumber");
                String source = (String) requestData.get("source");
                String entityNumber = (String) requestData.get("entityNumber");
                String caption = (String) requestData.get("caption");
                GaiUtils.openApp(getView(), caption, appNumber, source, entityNumber, crossPageData);
                break;
            case getSkillList:
            // Both events share one path. A missing context is created through newContextInSlide
            // and then looked up under the session id that creation returns.
            case getProcessList:
                context = FlowCacheData.getContext(chatSessionId);
                Object groupIds = requestData.get("groupIds");
                if (context == null) {
                    RootPageIdContext rootPageIdContext = GaiUtils.newContextInSlide(getView(), chatSessionId, getAssId());
                    context = FlowCacheData.getContext(rootPageIdContext.getChatSessionId());
                }
                // With no groupIds, the list is the context's own skills after the biz page id is
                // refreshed. It is filtered by licence and then extended with the knowledge skill,
                // if any.
                if (null == groupIds) {
                    long assId = getAssId();
                    GaiUtils.refreshBizPageId(context, getView(), getAssId());
                    List<Skill> processDataList = context.getSkillList();
                    // Skill ids are numeric strings, as Long.valueOf shows; the log prints them as
                    // a set, so duplicates collapse.
                    log.info("processDataIDList: {}", processDataList.stream().map(skill -> Long.valueOf(skill.getId())).collect(Collectors.toSet()).toString());
                    // 重新检查Agent和AI工作流的License
                    processDataList = getSkillListByCheckLic(context, processDataList);
                    // 获取知识库Agent
                    processDataList.addAll(getInitSkill(assId, processDataList));
                    resultMap = ResultVoHelper.buildProcessList(processDataList);
                } else {
                    // groupIds must be a JSON array of strings, because each element is cast to
                    // String before parsing; ["101","202"] becomes [101, 202].
                    JSONArray arr = (JSONArray) groupIds;
                    List<Long> groupIdList = new ArrayList<>(arr.size());
                    for (Object item : arr) {
                        groupIdList.add(Long.parseLong((String) item));
                    }

                    List<Skill> processDataList = ProcessService.getProcessListDataByGroupIds(groupIdList.toArray(new Long[0]));
                    log.info("processDataIDList: {}", processDataList.stream().map(skill -> Long.valueOf(skill.getId())).collect(Collectors.toSet()).toString());
                    // 重新检查Agent和AI工作流的License
                    processDataList = getSkillListByCheckLic(context, processDataList);
                    resultMap = ResultVoHelper.buildProcessList(processDataList);
                }
                break;
            case getTempSkillList:
                // The model's "id" value must be a Long. With id 123 the cached list is read from
                // key "skill_id_list_cache123".
                Object pkId = getModel().getValue("id");
                String temList = getView().getPageCache().get(TEMP_SKILL_LIST + (Long) pkId);
                List<Skill> skillList;
                // A cached JSON list is rebuilt through GaiUtils.buildSkillList. Without one, the
                // list is loaded from SkillService for the same id.
                if (StringUtils.isNotEmpty(temList)) {
                    List<Skill> tempskillList = JSON.parseObject(temList, new TypeReference<List<Skill>>() {
                    });
                    skillList = GaiUtils.buildSkillList(tempskillList);
                } else {
                    skillList = SkillService.getList(Long.parseLong(pkId + ""), null, null, true, false);
                }
                resultMap = ResultVoHelper.buildProcessList(skillList);
                break;
            case stopStream:
                // Cancels the session's agent with run id 0 and then stops the flow task named by
                // taskId and flowId. The return means no result is sent.
                ChatService.agentCancel(chatSessionId, 0L);
                context = FlowCacheData.getContext(chatSessionId);
                String taskId = requestData.getString("taskId");
                String flowId = requestData.getString("flowId");
                FlowEngine.stopChat(context, taskId, flowId);
                return;
            case showBillForm:
                String appId = requestData.getString("appId");
                String billFormId = requestData.getString("billFormId");
                String billPkId = requestData.getString("billPkId");
                String type = requestData.getString("type");
                String crossPageData1 = requestData.getString("crossPageData");
                String menuId = requestData.getString("menuId");
                context = FlowCacheData.getContext(chatSessionId);
                // appId, billFormId and billPkId are all required; if any is empty, an input error
                // is returned and nothing opens.
                if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(billFormId) || StringUtils.isEmpty(billPkId)) {
                    resultMap = ResultVoHelper.buildErrMsg(Errors.getINPUT_NOT_EMPTY_ERROR(), chatSessionId, context);
                    break;
                }
                Map<String, Object> gaiParams = requestData.toJavaObject(Map.class);
                // menuId picks the target. Empty shows the bill form, "home" opens the
                // application, "openwf" opens the flowchart, and any other value is treated as a
                // menu id.
                if (StringUtils.isEmpty(menuId)) {
                    GaiUtils.showBillForm(getView(), appId, billFormId, billPkId, crossPageData1, gaiParams, type);
                } else if (menuId.equals("home")) {
                    // 打开工作台就是打开应用
                    OpenPageUtils.openApp(appId, null, null, getView());

                } else if (menuId.equals("openwf")) {
                    // For "openwf", the parent view is switched to a main new tab with no parent
                    // page, and this view takes the appId and rootPageId. The application is
                    // opened, and then the flowchart for billPkId opens in a new tab under the
                    // page id captured at the start of dispatch.
                    OpenStyle openStyle = new OpenStyle();
                    String rootPageId = requestData.getString("rootPageId");
                    openStyle.setShowType(ShowType.MainNewTabPage);
                    FormShowParameter formShowParameter = getView().getFormShowParameter();
                    getView().getParentView().getFormShowParameter().getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    getView().getParentView().getFormShowParameter().setParentPageId(null);
                    formShowParameter.setAppId(appId);
                    formShowParameter.setRootPageId(rootPageId);
                    // 打开工作台就是打开应用
                    OpenPageUtils.openApp(appId, null, null, getView());
                    WorkflowServiceHelper.viewFlowchart(pageId, billPkId, openStyle);
                } else {
                    // A menu id found in the "menu_search" app cache is replaced by its cached
                    // value; otherwise the id from the request is used as is.
                    IAppCache appCache = EngineCache.getAppCache("menu_search");
                    String cacheMenuId = appCache.get(menuId, String.class);

                    if (StringUtils.isNotEmpty(cacheMenuId)) {
                        menuId = cacheMenuId;
                    }
                    OpenPageUtils.openMenu(getView(), menuId, AppMetadataCache.getAppInfo(appId).getId());
                }
                break;
            case forward:
                context = FlowCacheData.getContext(chatSessionId);
                // The "type" field must name a ForwardType constant; only javaAction does
                // anything, and every other type just breaks.
                ForwardType forwardType = ForwardType.valueOf(requestData.getString("type"));
                if (ForwardType.javaAction == forwardType) {
                    // Both the action list and the forward message are read from the page cache
                    // under keys sent by the front end, not from the request body itself.
                    String actionString = getView().getPageCache().get(requestData.getString("actionKey"));
                    String forwardMsgString = getView().getPageCache().get(requestData.getString("forwardMsgKey"));
                    IFormView formView = GaiUtils.getCurrentView(getView());
                    // Cached actions are sent to the client as "sendDynamicFormAction", aimed at
                    // the current business view's page id.
                    if (StringUtils.isNotEmpty(actionString)) {
                        List<Object> actionResult = SerializationUtils.fromJsonString(actionString, List.class);
                        Map<String, Object> arg = new HashMap<>(3);
                        arg.put("pageId", formView.getPageId());
                        arg.put("actions", actionResult);
                        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
                        proxy.addAction("sendDynamicFormAction", arg);
                    }
                    ForwardMessage forwardMessage = JSON.parseObject(forwardMsgString, ForwardMessage.class);
                    // The forward message resumes the flow through FlowEngine when the new flow
                    // engine is enabled, and through HandlerFactory otherwise.
                    if (AgentServiceService.isNewFlowEngine()) {
                        FlowEngine.signal(forwardMessage);
                    } else {
                        HandlerFactory.callback(forwardMessage);
                    }
                    break;
                }
                break;
            case preview:
                // The whole request object is read as a ContextData.Item and previewed; the return
                // means no result is sent.
                ContextData.Item item = JSON.parseObject(String.valueOf(requestData), ContextData.Item.class);
                AbstractGaiAssistantPlugin.preview(getView(), item);
                return;
            // gai面板状态修改
            case statusChanged:
                // Opening the panel (true) first checks the privacy agreement. If signing is
                // needed and not yet done, the sign page opens, the panel is told the user has not
                // agreed, and the status is not stored.
                Boolean gaiShowStatus = requestData.getBooleanValue("gaiShowStatus");
                // 检查是否已经签署隐私协议
                if (gaiShowStatus) {
                    PrivacyAgreementSignProvider agreementSignProvider = PrivacyAgreementSignProvider.builder().build();
                    if (!agreementSignProvider.isSigned() && agreementSignProvider.needSign()) {
                        agreementSignProvider.showSignPage(getView(), this.getPluginName());
                        GaiInitConfig config = new GaiInitConfig();
                        config.setUserAgree(false);
                        Map<String, Object> stringObjectMap = ResultVoHelper.buildUserAgree(config);
                        customControl.setData(stringObjectMap);
                        break;
                    }
                }
                // The status is kept as the request's string form, so closing the panel stores
                // "false".
                getView().getPageCache().put(CONTROL_VISIBLE_STATUS, requestData.getString("gaiShowStatus"));
                break;
            // 展示隐私协议
            case showAgreement:
                this.showUserAgreement(requestData);
                break;
            case showTenantAgreement:
                this.showTenantAgreement();
                break;
            case showAboutCosmic:
                showAboutCosmic();
                break;
            case getAgentList:
                context = FlowCacheData.getContext(chatSessionId);
                // The agent page is delivered only by push; resultMap stays empty.
                PageQuery pageQuery = parsePageQuery(requestData);
                PageResult<AgentSample> getAgentPage = AgentService.getAgentSamplePage(pageQuery);
                PushMsgService.pushResult(context, ResultActionType.getAgentList.name(), getAgentPage);
                break;
            case getChatInfoList:
                context = FlowCacheData.getContext(chatSessionId);
                ChatSessionPageQuery chatSessionPageQuery = parseChatSessionPageQuery(requestData);
                // The session page is limited to the current assistant id and set directly on the
                // control.
                PageResult<ChatSessionDTO> chatInfoPage = ChatService.getChatSessionPage(chatSessionPageQuery, getAssId());
                Map<String, Object> map = ResultVoHelper.buildResult(ResultActionType.getChatInfoList.name(), chatInfoPage, context);
                customControl.setData(map);
                break;
            case getChatItemList:
                context = FlowCacheData.getContext(chatSessionId);
                // 非本人
                long userId = context.getUserId();
                // History is returned only to the context's owner; any other user gets no reply at
                // all.
                if (userId != RequestContext.get().getCurrUserId()) {
                    return;
                }
                // The slide context is rebuilt for the requested session, and the context is read
                // again so the following steps use the refreshed copy.
                GaiUtils.newContextInSlide(getView(), chatSessionId, getAssId(), false);
                context = FlowCacheData.getContext(chatSessionId);

                if (context != null) {
                    // 是否开启报告编辑功能
                    boolean storedEnableReportEdit = ChatService.getChatSessionEnableReportEdit(chatSessionId);
                    // The report-edit flag is restored from the stored session and the context is
                    // cached again; a stored false leaves the context unchanged.
                    if (storedEnableReportEdit) {
                        context.setEnableReportEdit(true);
                        FlowCacheData.putContext(chatSessionId, context);
                    }
                }

                pageQuery = parsePageQuery(requestData);
                PageResult<ChatMessageDTO> chatMessagePage = ChatService.getChatMessagePage(chatSessionId, pageQuery);
                // The same message page is both pushed and set on the control.
                PushMsgService.pushResult(context, ResultActionType.getChatItemList.name(), chatMessagePage);
                Map<String, Object> rs = ResultVoHelper.buildResult(ResultActionType.getChatItemList.name(), chatMessagePage, context);
                customControl.setData(rs);
                break;
            case renameChat:
                context = FlowCacheData.getContext(chatSessionId);
                renameChat(requestData, context);
                break;
            case deleteChat:
                context = FlowCacheData.getContext(chatSessionId);
                deleteChat(requestData, context);
                break;
            case saveMsgFeedback:
                context = FlowCacheData.getContext(chatSessionId);
                saveMsgFeedback(requestData, context);
                break;
            case agentCancel:
                // runId must be present and numeric, because Long.parseLong throws on null or
                // non-numeric text.
                long runId = Long.parseLong(requestData.getString("runId"));
                ChatService.agentCancel(chatSessionId, runId);
                break;
            case saveFile:
                saveFile(requestData);
                break;
            case showForm:
                FormAnnotation formAnnotation = requestData.toJavaObject(FormAnnotation.class);
                AnnotationService.showFormByAnnotation(getView(), formAnnotation);
                break;
            case showNotification:
                showNotification(requestData);
                break;
            case keepAlive:
                // keep chat session alive
                context = FlowCacheData.getContext(chatSessionId);
                context.setTime(System.currentTimeMillis());
                FlowCacheData.putContext(chatSessionId, context);
                // update rootPageId time
                String rootPageId = context.getRootPageId();
                RootPageIdContext contextChatSessionId = FlowCacheData.getContextByRootPageId(rootPageId);
                contextChatSessionId.setTime(System.currentTimeMillis());
                FlowCacheData.putRootPageId2ChatSessionId(rootPageId, contextChatSessionId);
                break;
            case openAudio:
                openAudio(chatSessionId, requestData.getString("audioModelId"), requestData.getString("timestamp"));
                break;
            case newSimpleChat:
                // A simple chat gets its own context from newContextInActionChat, and the new id
                // is returned under "chatSessionId".
                chatSessionId = GaiUtils.newContextInActionChat(getView());
                JSONObject newSimpleChatData = new JSONObject();
                newSimpleChatData.put("chatSessionId", chatSessionId);
                resultMap = ResultVoHelper.buildSimpleChatInitial(newSimpleChatData);
                break;
            case simpleChat:
                // When paramMap is present, the chat is forced to a process skill. It uses
                // paramMap's highLightProcessId, or the fixed default id when that key is absent.
                if (requestData.getJSONObject("paramMap") != null) {
                    Map<String, String> paramMap = requestData.getJSONObject("paramMap").toJavaObject(new TypeReference<Map<String, String>>() {
                    });
                    String highLightProcessId = paramMap.getOrDefault("highLightProcessId", "2305259640935482368");
                    requestData.put("skillId", highLightProcessId);
                    requestData.put("skillType", Skill.Type.PROCESS.name());
                }
                // The map returned by sendChat is discarded here, so a simple chat gets no direct
                // reply even on error.
                sendChat(chatSessionId, requestData);
                break;
            case generateWord:
                // Nothing is generated without a cached context. The markdown first has its gai
                // image tags turned into markdown pictures, and its indicator and citation tags
                // are removed.
                context = FlowCacheData.getContext(chatSessionId);
                if (context != null) {
                    String markdownText = requestData.getString("content");
                    markdownText = kd.ai.gai.core.service.agent.FileService.replaceGaiimg2MarkdownPic(markdownText);
                    markdownText = ReportGenerateUtils.clearGaiIndicatorTag(markdownText);
                    markdownText = ReportGenerateUtils.clearSupCitationTag(markdownText);
                    // Layout comes from the report-generation agent record whose id is stored in
                    // the context.
                    DynamicObject reportGenAgentDo = BusinessDataServiceHelper.loadSingle(
                            context.getReportGenAgentId(), GaiFormIdEnum.GAI_AGENT_REPORT_GEN.getId());
                    String title = reportGenAgentDo.getString("title");

                    // 文档配置
                    String customStyle = reportGenAgentDo.getString("customstyle");
                    // The built-in style JSON applies unless the record has a non-empty
                    // "customstyle", in which case "customstyle_tag" is parsed instead.
                    boolean enableCustomStyle = StringUtils.isNotEmpty(customStyle);
                    String customStyleTag = "{\"heading1\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":16,\"color\":\"#000000\",\"bold\":true,\"lineSpacing\":1.0},\"heading2\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":14,\"color\":\"#000000\",\"bold\":true,\"lineSpacing\":1.0},\"heading3\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":12,\"color\":\"#000000\",\"bold\":true,\"lineSpacing\":1.0},\"heading4\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":11,\"color\":\"#000000\",\"bold\":true,\"lineSpacing\":1.0},\"heading5\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":10,\"color\":\"#000000\",\"bold\":true,\"lineSpacing\":1.0},\"heading6\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":10,\"color\":\"#000000\",\"bold\":true,\"lineSpacing\":1.0},\"paragraph\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":10.5,\"color\":\"#000000\",\"bold\":false,\"lineSpacing\":1.0},\"toc\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":10.5,\"color\":\"#000000\",\"bold\":false,\"lineSpacing\":1.0},\"header\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":10,\"color\":\"#666666\",\"bold\":true,\"align\":\"center\",\"imageWidth\":100,\"imageHeight\":30},\"footer\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":10,\"color\":\"#666666\",\"bold\":false,\"align\":\"center\",\"imageWidth\":100,\"imageHeight\":30},\"watermark\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":45,\"color\":\"#dddddd\",\"bold\":true,\"rotation\":-30}}";
                    if (enableCustomStyle) {
                        customStyleTag = reportGenAgentDo.getString("customstyle_tag");
                    }
                    MarkdownToWordConverter.DocConfig docConfig = MarkdownToWordConverter.DocConfig.parseFromJson(customStyleTag);
                    // Without a custom style, heading 1 to 3 and paragraph fonts and sizes are
                    // overwritten from the record. The sizes are stored as text and parsed as
                    // floats, so "16" becomes 16.0f.
                    if (!enableCustomStyle) {
                        String heading1Font = reportGenAgentDo.getString("heading1font");
                        String heading2Font = reportGenAgentDo.getString("heading2font");
                        String heading3Font = reportGenAgentDo.getString("heading3font");
                        String paragraphFont = reportGenAgentDo.getString("paragraphfont");
                        String heading1FontSize = reportGenAgentDo.getString("heading1fontsize");
                        String heading2FontSize = reportGenAgentDo.getString("heading2fontsize");
                        String heading3FontSize = reportGenAgentDo.getString("heading3fontsize");
                        String paragraphFontSize = reportGenAgentDo.getString("paragraphfontsize");

                        docConfig.getHeading1().setFontFamily(heading1Font);
                        docConfig.getHeading1().setFontSize(Float.parseFloat(heading1FontSize));
                        docConfig.getHeading2().setFontFamily(heading2Font);
                        docConfig.getHeading2().setFontSize(Float.parseFloat(heading2FontSize));
                        docConfig.getHeading3().setFontFamily(heading3Font);
                        docConfig.getHeading3().setFontSize(Float.parseFloat(heading3FontSize));
                        docConfig.getParagraph().setFontFamily(paragraphFont);
                        docConfig.getParagraph().setFontSize(Float.parseFloat(paragraphFontSize));
                    }
                    String headerPic = reportGenAgentDo.getString("headerpic");
                    InputStream headerPicInputStream = null;
                    if (StringUtils.isNotEmpty(headerPic)) {
                        // A header picture is attached only when its path is non-empty; the stream
                        // is opened from the image file service.
                        headerPicInputStream = imageFileService.getInputStream(headerPic);
                        docConfig.getHeader().setImageInputStream(headerPicInputStream);
                    }
                    String headerText = reportGenAgentDo.getString("headertext");
                    String footerText = reportGenAgentDo.getString("footertext");
                    String watermark = reportGenAgentDo.getString("watermark");
                    boolean showPage = reportGenAgentDo.getBoolean("showpage");
                    boolean exportWaterMark = reportGenAgentDo.getBoolean("exportwatermark");
                    // The watermark text is used only when the record's exportwatermark flag is
                    // set; otherwise it is cleared to null.
                    if (!exportWaterMark) {
                        watermark = null;
                    }
                    docConfig.getHeader().setText(headerText);

                    docConfig.getFooter().setText(footerText);
                    docConfig.getFooter().setShowPage(showPage);

                    docConfig.getWatermark().setText(watermark);

                    try {
                        // 生成Word文件名
                        String outputPath = String.format("%s_%s.docx",
                                DateFormatUtils.format(KDDateUtils.now(), "yyyyMMdd"),
                                StrUtils.generateShortUUID(6));
                        if (StringUtils.isNotEmpty(title)) {
                            // 文件名最长200字符，截取标题防止超长
                            int maxTitleLength = 200 - outputPath.length() - 1;
                            String safeTitle = title.length() > maxTitleLength ?
                                    title.substring(0, maxTitleLength) : title;
                            outputPath = String.format("%s_%s", safeTitle, outputPath);
                        }
                        // The converted document is downloaded through its URL and success is
                        // pushed. Any failure is logged and reported to the front end through a
                        // localized push, not thrown.
                        String url = new DocParser().convertMarkdown2Word(markdownText, outputPath, docConfig);
                        getView().download(url);
                        PushMsgService.pushGenerateWord(context, true, "");
                    } catch (Exception e) {
                        log.error("转换Markdown到Word时出错：", e);
                        PushMsgService.pushGenerateWord(context, false,
                                ResManager.loadKDString("Word文档生成失败，请稍后重试。",
                                        "AbstractGaiAssistantPlugin_1", "ai-gai-plugin"));
                    }
                }
                break;
            case indicatorList:
                context = FlowCacheData.getContext(chatSessionId);
                if (context != null) {
                    String chatTraceId = requestData.getString("chatTraceId");
                    // indicatorIdList defaults to an empty array and must arrive as a JSON array;
                    // the history is loaded by the chat trace id.
                    List<Long> indicatorIdList = ((JSONArray) requestData.getOrDefault(
                            "indicatorIdList", new JSONArray()
                    )).toJavaList(Long.class);
                    List<IndicatorResult> indicatorList = ReportGenAgentService.loadIndicatorHistory(chatTraceId, indicatorIdList);
                    resultMap = ResultVoHelper.buildIndicatorList(context, indicatorList);
                }
                break;
            case saveMessage:
                String messageId = requestData.getString("messageId");
                String content = requestData.getString("content");
                // messageId must be numeric; the stored report content for that message is
                // replaced by the request's content.
                ReportGenAgentService.updateReportContent(Long.parseLong(messageId), content);
                break;
            default:
                resultMap = new HashMap<>();
                break;
        }

        // Only a non-empty map reaches the control, so branches that leave resultMap empty send
        // nothing here.
        if (!resultMap.isEmpty()) {
            customControl.setData(resultMap);
        }
    }


    /**
     * Builds a ChatMessage from the request and runs it through HandlerFactory. The context must
     * already be cached for the session, since it is used without a null check. An empty map is
     * returned on Errors.OK. Error and fake-error maps are returned otherwise, and waiting-done is
     * pushed on every non-OK path.
     */
    protected Map<String, Object> sendChat(String chatSessionId, JSONObject requestData) {
        Map<String, Object> resultMap = new HashMap<>();
        // 获取ctx
        Context context = FlowCacheData.getContext(chatSessionId);
        // The context takes the current request's trace id and the request's enableDeepSeek flag
        // before the handler runs.
        context.setChatTraceId(RequestContext.get().getTraceId());
        context.setEnableDeepSeek(requestData.getBooleanValue("enableDeepSeek"));
        Result result = null;
        String controlIds = (String) requestData.getOrDefault("controlIds", "");
        // 获取前端传入的Skill配置
        String skillIdString = (String) requestData.getOrDefault("skillId", "");
        // 获取前端传入的类型
        String skillTypeString = (String) requestData.getOrDefault("skillType", null);
        String input = (String) requestData.getOrDefault("input", "");
        // Only the skill id and type sent by the front end are cached, because this call comes
        // before the process fallback below.
        cacheSkillInfo(chatSessionId, skillIdString, skillTypeString);
        // With no skillId, processId is used, and then processNumber is resolved to a process id.
        // The type is always PROCESS in this case. For example, a processNumber whose process has
        // id 42 gives skillId "42" and type PROCESS.
        if (StringUtils.isEmpty(skillIdString)) {
            String processId = (String) requestData.getOrDefault("processId", "");
            if (StringUtils.isEmpty(processId)) {
                String processNumber = (String) requestData.getOrDefault("processNumber", "");
                if (!StringUtils.isEmpty(processNumber)) {
                    kd.ai.gai.core.domain.dto.Process process = ProcessService.getProcessByNumber(processNumber);
                    if (process != null) {
                        processId = process.getId() + "";
                    }
                }
            }
            skillIdString = StringUtils.isEmpty(processId) ? null : processId;
            skillTypeString = Skill.Type.PROCESS.toString();
            log.info("processNumber skillIdString  {}", skillIdString);
        }
        Skill.Type skillType = StringUtils.isEmpty(skillTypeString) ? null : Skill.Type.valueOf(skillTypeString);
        Long skillId = StringUtils.isEmpty(skillIdString) ? null : Long.parseLong(skillIdString);
        // With no skill, an assistant whose promptId is 0 is swapped for the default assistant, or
        // for an empty Assistant when no default exists.
        if (StringUtils.isEmpty(skillIdString) && context.getAssistant() != null && context.getAssistant().getPromptId() == 0L) {
            Assistant assistant = AssistantService.getDefault();
            assistant = assistant == null ? new Assistant() : assistant;
            context.setAssistant(assistant);
        }
        // 创建ChatMessage对象
        ChatMessage chatMessage = new ChatMessage();

        chatMessage.setSkillId(skillId == null ? 0L : skillId);
        chatMessage.setSkillType(skillType);
        // 设置用户输入
        chatMessage.setUserInput(input);
        // 设置会话ID
        chatMessage.setChatSessionId(chatSessionId);

        // Parameters are layered in order: controlIds, then the request's paramMap, then the
        // cached "sideBarInitParams". Later puts overwrite earlier keys, so sidebar init values
        // win on a clash.
        Map<String, String> inParaMap = new HashMap<>();
        inParaMap.put("controlIds", controlIds);
        if (requestData.getJSONObject("paramMap") != null) {
            Map<String, String> paramMap = requestData.getJSONObject("paramMap")
                    .toJavaObject(new TypeReference<Map<String, String>>() {
                    });
            inParaMap.putAll(paramMap);
        }
        String params = FlowCacheData.getCache(chatSessionId, "sideBarInitParams");
        if (StringUtils.isNotEmpty(params)) {
            Map<String, String> paramMap = JSON.parseObject(params, new TypeReference<Map<String, String>>() {
            });
            inParaMap.putAll(paramMap);
        }
        chatMessage.setInParaMap(inParaMap);

        // The business page id is refreshed just before the handler runs, so the chat sees the
        // view that is current now.
        GaiUtils.refreshBizPageId(context, getView(), getAssId());

        try {
            result = HandlerFactory.runHandler(context, chatMessage);
            // FAKE_OK becomes an LLM-error payload that carries the result's message. Any other
            // non-OK code only ends the waiting state, and the map stays empty.
            if (result.getErrorCode().equals(Errors.FAKE_OK)) {
                resultMap = ResultVoHelper.buildFakeErrMsg(Errors.getLLM_ERROR().getCode(), result.getErrorCode().getMessage(), chatSessionId);
                PushMsgService.pushWaitingDone(context);
            } else if (!result.getErrorCode().equals(Errors.OK)) {
                PushMsgService.pushWaitingDone(context);
            }
        } catch (KDBizException e) {
            log.info("调用出现异常({})：{}", e.getErrorCode().getCode(), e.getMessage());
            resultMap = ResultVoHelper.buildErrMsg(e.getErrorCode().getCode(), e.getErrorCode().getMessage(), chatSessionId, context);
            PushMsgService.pushWaitingDone(context);
        } catch (Exception e) {
            log.info("调用 出现异常：{}", e.getMessage());
            resultMap = ResultVoHelper.buildErrMsg(Errors.internalError(e.getMessage()).getCode(), e.getMessage(), chatSessionId, context);
            PushMsgService.pushWaitingDone(context);
        }

        return resultMap;
    }

    /**
     * Reads the "slideEnv" custom parameter. The result is null when the parameter is absent, and
     * the cast failure is only logged when the value is of another type.
     */
    private SLIDEENV getSlideenv() {
        FormShowParameter parameter = getView().getFormShowParameter();
        Object slide = parameter.getCustomParam("slideEnv");
        SLIDEENV slideenv = null;
        try {
            slideenv = (SLIDEENV) slide;
        } catch (Exception e) {
            // 传参类型不符时直接跳过
            log.info(e.getMessage());
        }
        return slideenv;
    }

    /**
     * 获取知识库Agent
     */
    private List<Skill> getInitSkill(long assId, List<Skill> processDataList) {
        List<Skill> skills = new ArrayList<>();
        if (assId == AssistantService.DEFAULT_ASSISTANT_ID && ProductUtil.isGalaxyProduct()) {
            String vipKnowledgeSkillId = KnowledgeService.getVipKnowledgeSkillIdStr();
            Optional<Skill> find = processDataList.stream().filter(skill1 -> skill1.getId().equals(vipKnowledgeSkillId))
                    .findFirst();
            if (find.isPresent()) {
                Skill skill = find.get();
                skill.setSupportDs(true);
                List<SuggestedAskData> suggestedAskData = KnowledgeService.getSuggestedAskData();
                if (null != suggestedAskData && !suggestedAskData.isEmpty()) {
                    skill.setSuggestedAsks(suggestedAskData);
                }
                return skills;
            }
            // Otherwise the knowledge skill is loaded by id; it is returned with DS support set,
            // or not at all when the lookup gives null.
            Skill vipKnowledgeSkill = KnowledgeService.getVipKnowledgeSkill(vipKnowledgeSkillId);
            if (vipKnowledgeSkill != null) {
                vipKnowledgeSkill.setSupportDs(true);
                skills.add(vipKnowledgeSkill);
            }
        }
        return skills;
    }

    /**
     * 需要检查调用Skill的License
     *
     * @param context          上下文
     * @param processDataList  待检查的Skill列表
     * @return 有License的Skill列表
     */
    public static List<Skill> getSkillListByCheckLic(Context context, List<Skill> processDataList) {
        if (Context.needCheckLicense(context)) {
            Set<Long> processIdList = processDataList.stream()
                    .filter(skill -> skill.getType() == Skill.Type.PROCESS)
                    .map(skill -> Long.valueOf(skill.getId())).collect(Collectors.toSet());
            Set<Long> agentIdList = processDataList.stream()
                    .filter(skill -> skill.getType() == Skill.Type.AGENT)
                    .map(skill -> Long.valueOf(skill.getId())).collect(Collectors.toSet());
            Set<Long> usedSkillIdList = GPTLicenseHelper.getUseBizIds(GaiFormIdEnum.GAI_AGENT.getId(), agentIdList);
            usedSkillIdList.addAll(GPTLicenseHelper.getUseBizIds(GaiFormIdEnum.GAI_PROCESS.getId(), processIdList));
            log.info("usedSkillIdList: {}", usedSkillIdList.toString());
            processDataList = processDataList.stream()
                    .filter(skill -> {
                        Long skillId = Long.valueOf(skill.getId());
                        return usedSkillIdList.contains(skillId);
                    }).collect(Collectors.toList());
        }
        return processDataList;
    }

    /**
     * A form without the "gpt_skill" control takes the assistant from its show parameters, falling
     * back to the default id when that is null or not positive. A form with the control takes the
     * model's "id", which must be a Long.
     */
    public long getAssId() {
        if (this.getView().getControl("gpt_skill") == null) {
            Long assistantId = this.getAssistantId(this.getView().getFormShowParameter());
            if (assistantId != null && assistantId > 0L) {
                return assistantId;
            }
            return AssistantService.DEFAULT_ASSISTANT_ID;
        }
        Object pkIdO = this.getModel().getValue("id");
        return ((Long)pkIdO).longValue();
    }

    /**
     * chatType "ds" comes before the "assistant" parameter. A non-numeric assistant value is
     * logged and gives null, so getAssId falls back to the default.
     */
    public Long getAssistantId(FormShowParameter formShowParameter) {
        String assistant = (String) formShowParameter.getCustomParam("assistant");
        String chatType = (String) formShowParameter.getCustomParam("chatType");
        try {
            if ("ds".equals(chatType)) {
                return DeepSeekChatHelper.getAssId();
            } else if (org.apache.commons.lang3.StringUtils.isNotEmpty(assistant)) {
                return Long.parseLong(assistant);
            } else {
                return null;
            }
        } catch (NumberFormatException exp) {
            log.error(exp);
            return null;
        }
    }

    public static void preview(IFormView view, ContextData.Item item) {
        new FilePreview(item, view).preview();
    }

    protected String getChatSessionId() {
        // Every event path falls back to this page-cache entry when the request carries no id.
        return getView().getPageCache().get("chatSessionId");
    }

    /**
     * 调用tips提示
     *
     * @param requestData: 请求参数
     */
    private void showNotification(JSONObject requestData) {
        String method = (String) requestData.getOrDefault("method", TipsTypeEnum.SHOW_TIP_NOTIFICATION.getId());
        int duration = requestData.getIntValue("duration");
        duration = duration > 0 ? duration : 3500;
        String msg = requestData.getString("msg");
        if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(method, TipsTypeEnum.SHOW_TIP_NOTIFICATION.getId())) {
            getView().showTipNotification(msg, duration);
        } else if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(method, TipsTypeEnum.SHOW_SUCCESS_NOTIFICATION.getId())) {
            getView().showSuccessNotification(msg, duration);
        } else if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(method, TipsTypeEnum.SHOW_ERROR_NOTIFICATION.getId())) {
            getView().showErrorNotification(msg);
        }
    }

    /**
     * 保存文件
     *
     * @param requestData: 请求参数
     */
    private void saveFile(JSONObject requestData) {
        // Uses the page's cached session id, not the request's, and passes the whole request as
        // JSON text to the GaiService remote call.
        String chatSessionId = this.getChatSessionId();
        DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService",
                "saveFile", new Object[]{chatSessionId, requestData.toJSONString()});

    }

    /**
     * 打开新的界面支持音频生成
     *
     * @param chatSessionId: 会话id
     * @param audioModelId:  音频模型id
     * @param timestamp:     时间戳
     *
     */
    private void openAudio(String chatSessionId, String audioModelId, String timestamp) {
        // Only the model id and timestamp are forwarded, together with the session id, to
        // GaiService's openNewAudio.
        Map<String, Object> params = new HashMap<>();
        params.put("audioModelId", audioModelId);
        params.put("timestamp", timestamp);
        DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService",
                "openNewAudio", new Object[]{chatSessionId, params});
    }

    private void deleteChat(JSONObject requestData, Context context) {
        // Soft delete: the session record is marked not enabled rather than removed. This happens
        // only when it exists and belongs to the current user; for any other user nothing happens.
        long sessionId = Long.parseLong(requestData.getString("sessionId"));
        DynamicObject chatInfoDo = BusinessDataServiceHelper.loadSingle(sessionId,
                GaiFormIdEnum.GAI_CHAT_SESSION.getId());
        if (chatInfoDo != null && chatInfoDo.getLong("userid") == RequestContext.get().getCurrUserId()) {
            chatInfoDo.set("enable", EnableEnum.NO.getKeyStr());
            Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{chatInfoDo});
            if (saveObjs != null && saveObjs.length > 0) {
                // The pushed payload's "id" is replaced with the context's session id before it
                // goes back to the front end, and only after a non-empty save.
                requestData.put("id", context.getChatSessionId());
                log.info("delete success size: {}", saveObjs.length);
                PushMsgService.pushResult(context, ResultActionType.deleteChat.name(), requestData);
            }
        }
    }

    private void renameChat(JSONObject requestData, Context context) {
        // The rename applies only to a session owned by the current user, and success is pushed
        // with the same id rewrite as deleteChat.
        long sessionId = Long.parseLong(requestData.getString("sessionId"));
        String title = requestData.getString("title");
        DynamicObject chatInfoDo = BusinessDataServiceHelper.loadSingle(sessionId,
                GaiFormIdEnum.GAI_CHAT_SESSION.getId());
        if (chatInfoDo != null && chatInfoDo.getLong("userid") == RequestContext.get().getCurrUserId()) {
            chatInfoDo.set("name", title);
            Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{chatInfoDo});
            if (saveObjs != null && saveObjs.length > 0) {
                requestData.put("id", context.getChatSessionId());
                log.info("save success size: {}", saveObjs.length);
                PushMsgService.pushResult(context, ResultActionType.renameChat.name(), requestData);
            }
        }
    }

    private void saveMsgFeedback(JSONObject requestData, Context context) {
        Feedback feedback = JSONObject.parseObject(requestData.toJSONString(), Feedback.class);
        // Content over 255 characters is rejected with a notification and not saved; null content
        // has length 0 and passes.
        if (StringUtils.length(feedback.getContent()) > 255) {
            getView().showErrorNotification(ResManager.loadKDString("内容长度不允许超过%1$s。",
                    "AbstractGaiAssistantPlugin_0", "ai-gai-plugin", 255));
            return;
        }
        feedback = ChatService.reportUserFeedback(context, feedback);
        PushMsgService.pushResult(context, ResultActionType.saveMsgFeedback.name(), feedback);
    }

    private PageQuery parsePageQuery(JSONObject requestData) {
        PageQuery pageQuery = new PageQuery();
        // lastId goes through string concatenation, so a JSON number or a numeric string both
        // work, with a default of 0. pageSize must arrive as a JSON integer because of the int
        // cast, with a default of 20.
        long lastId = Long.parseLong(requestData.getOrDefault("lastId", "0") + "");
        int pageSize = (int) requestData.getOrDefault("pageSize", 20);
        String searchKey = requestData.getString("searchKey");
        pageQuery.setPageSize(pageSize);
        pageQuery.setSearchKey(searchKey);
        pageQuery.setLasId(lastId);
        return pageQuery;
    }

    private ChatSessionPageQuery parseChatSessionPageQuery(JSONObject requestData) {
        ChatSessionPageQuery pageQuery = new ChatSessionPageQuery();
        long lastId = Long.parseLong(requestData.getOrDefault("lastId", "0") + "");
        int pageSize = (int) requestData.getOrDefault("pageSize", 20);
        String searchKey = requestData.getString("searchKey");
        // Same paging rules as parsePageQuery, plus an optional tagList of strings that stays null
        // when absent.
        List<String> tagList = requestData.getJSONArray("tagList") != null ? requestData.getJSONArray("tagList").toJavaList(String.class) : null;
        pageQuery.setPageSize(pageSize);
        pageQuery.setSearchKey(searchKey);
        pageQuery.setLasId(lastId);
        pageQuery.setTagList(tagList);
        return pageQuery;
    }

    /**
     * 接收Closedcallback事件参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt){

        String actionId = evt.getActionId();
        // The agreement-shown flag is cleared on every close, so showUserAgreement can open the
        // dialog again.
        getView().getPageCache().remove("showAgreement");
        CustomControl customControl = (CustomControl) getControl("gpt_gai");
        Object returnData = evt.getReturnData();
        // "agreementClose" with a null return does nothing. "userAgree" and "userDisagree" set the
        // agreement accordingly, and any other value sends a config with agreement left unset.
        if ("agreementClose".equals(actionId)){
            if (returnData == null){
                return;
            }
            String chatSessionId = getView().getPageCache().get("chatSessionId");
            GaiInitConfig gaiInitConfig = new GaiInitConfig(chatSessionId);
            if ("userAgree".equals(returnData)) {
                gaiInitConfig.setUserAgree(true);
            } else if ("userDisagree".equals(returnData)) {
                gaiInitConfig.setUserAgree(false);
            }
            Map<String, Object> resultMap = ResultVoHelper.buildUserAgree(gaiInitConfig);
            customControl.setData(resultMap);
        }else if ("privacySign".equals(actionId) && returnData instanceof Map){
            Map<String, String> map = (Map<String, String>) returnData;
            String success = map.get("success");
            String chatSessionId = getView().getPageCache().get("chatSessionId");
            GaiInitConfig gaiInitConfig = new GaiInitConfig(chatSessionId);
            if (Boolean.parseBoolean(success)){
                DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService",
                        "signPrivacyAgreement", new Object[]{"USER_PRIVACY_POLICY", true});
                gaiInitConfig.setUserAgree(true);
                gaiInitConfig.setShowIcon(true);
                gaiInitConfig.setSwitchSide(true);
                Map<String, Object> stringObjectMap = ResultVoHelper.buildUserAgree(gaiInitConfig);
                customControl.setData(stringObjectMap);
            }
        }
    }

    /**
     * 显示租户隐私协议
     */
    private void showTenantAgreement(){
        // Opens the tenant agreement read-only as a modal on the parent view. sendFormAction then
        // pushes that view's pending action to the client from this request.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("gai_privacy_agreement");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("agreementType", PrivacyAgreementType.TENANT_PRIVACY_AGREEMENT.getKey());
        showParameter.setStatus(OperationStatus.VIEW);
        IFormView baseView = this.getView().getParentView();
        baseView.showForm(showParameter);
        this.getView().sendFormAction(baseView);
    }

    /**
     *  显示用户隐私协议
     *  requestData: 请求参数
     */
    private void showUserAgreement(JSONObject requestData){
        // Three paths, in order. When online signing is needed, the panel is marked as not agreed
        // and the sign page opens. When the platform signs, the document URL opens. Otherwise the
        // local agreement form opens once.
        Context context = FlowCacheData.getContext(getChatSessionId());
        PrivacyAgreementSignProvider agreementSignProvider = PrivacyAgreementSignProvider.builder().build();
        // 需要在线签署
        if (agreementSignProvider.needSign()){
            GaiInitConfig config = new GaiInitConfig(context.getChatSessionId());
            config.setUserAgree(false);
            CustomControl customControl = (CustomControl) getControl("gpt_gai");
            Map<String, Object> stringObjectMap = ResultVoHelper.buildUserAgree(config);
            customControl.setData(stringObjectMap);
            agreementSignProvider.showSignPage(getView(), this.getPluginName());
            return;
        }else if (agreementSignProvider.isBosSign()){
            // 海外环境跳转到海外文档
            this.getView().openUrl(VersionCompatibilityUtils.isOverSeaProduct() ? OVERSEAS_URL : URL);
            return;
        }
        // 判断是否已经展示过
        String pageId = getView().getPageCache().get("showAgreement");
        if (StringUtils.isNotEmpty(pageId)){
            return;
        }
        getView().getPageCache().put("showAgreement", "true");
        // 判断是否移动端
        String formId = "gai_privacy_agreement";
        String agreementType = PrivacyAgreementType.USER_PRIVACY_POLICY.getKey();
        FormShowParameter fsp = new FormShowParameter();
        // A Boolean "isMobile" request value switches to the mobile form and the mobile policy
        // type.
        if (isMobile(requestData)){
            formId = "gai_privacy_agreement_m";
            agreementType = PrivacyAgreementType.USER_PRIVACY_POLICY_M.getKey();
        }

        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("agreementType", agreementType);
        IFormView baseView = null;
        // When the context's slideenv name starts with "BOS", the dialog opens on the parent view
        // and its close goes to ShowCloseCallBack with this page id. Otherwise it opens here and
        // closes into this plugin's "agreementClose" branch.
        if (context.getSlideenv().toString().startsWith("BOS")){
            fsp.setCloseCallBack(
                    new CloseCallBack(ShowCloseCallBack.class.getName(),getView().getPageId()));
            baseView = this.getView().getParentView();
        }else{
            fsp.setCloseCallBack(new CloseCallBack(this, "agreementClose"));
            baseView = this.getView();
        }
        baseView.showForm(fsp);
        this.getView().sendFormAction(baseView);
    }

    private boolean isMobile(JSONObject requestData) {
        // The value must be a Boolean when present, because it is cast directly; a missing value
        // gives false.
        Object mobile = requestData.get("isMobile");
        if (mobile != null) {
            return (Boolean) mobile;
        }
        return false;
    }

    /**
     * 显示关于页面
     */
    private void showAboutCosmic(){
        // Opens the about form as a modal on the parent view, the same way as the tenant
        // agreement.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("gai_about_cosmic");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        IFormView baseView = this.getView().getParentView();
        baseView.showForm(showParameter);
        this.getView().sendFormAction(baseView);
    }


    /**
     * Stores the config's assistant id in the session's own app cache. Nothing is stored when the
     * session id is empty or no cache is returned.
     */
    public void cacheAssistantInfo(GaiInitConfig gaiInitConfig) {
        if (!StringUtils.isEmpty(gaiInitConfig.getChatSessionId())) {
            IAppCache appCache = EngineCache.getAppCache(gaiInitConfig.getChatSessionId());
            if (appCache != null) {
                String assistantId = gaiInitConfig.getAssistantId();
                appCache.put("_chat_session_assistant_cache_", assistantId);
            }
        }
    }

    /**
     * Only an AGENT skill type, in any letter case, records its id in the session's app cache;
     * other types leave the entry unchanged.
     */
    private void cacheSkillInfo(String chatSessionId, String skillId, String skillType) {
        if (!StringUtils.isEmpty(chatSessionId)) {
            IAppCache appCache = EngineCache.getAppCache(chatSessionId);
            if (appCache != null) {
                if (StringUtils.equalsIgnoreCase(skillType, "AGENT")) {
                    appCache.put("_chat_session_agent_cache_", skillId);
                }
            }
        }
    }
}
