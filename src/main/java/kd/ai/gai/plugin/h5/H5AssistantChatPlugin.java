/*
 * Backs an H5 chat page for one assistant, using the page cache as the state shared across
 * requests. initialize records whether the page was opened with chatType "ds". beforeBindData
 * sends anonymous users to login, then validates the assistant and caches the outcome under
 * "checked". When the assistant is valid, it builds the initial config and pushes it to the
 * "gpt_gai" custom control. customEvent later ignores every event unless that cached flag is true.
 * Otherwise it serves the skill list, login redirects and bill or list pages opened in a new
 * browser page, and hands any other event to the parent plugin.
 */
package kd.ai.gai.plugin.h5;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.RootPageIdContext;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.core.util.ShowFormUtil;
import kd.ai.gai.plugin.AbstractGaiAssistantPlugin;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.StringUtils;

public class H5AssistantChatPlugin extends AbstractGaiAssistantPlugin {
    private static final Log log = LogFactory.getLog(H5AssistantChatPlugin.class);
    private static final String AI_H5_LOGIN_URL = "h5loginurl";

    private static final String AI_GAI_PLUGIN = "ai-gai-plugin";
    private static final String GAI_GPT_ASSISTANT_CONFIG = "gai_gpt_assistant_config";

    private static final String H5_ASSISTANT_CHAT_PLUGIN_1 = "H5AssistantChatPlugin_1";
    private static final String H5_ASSISTANT_CHAT_PLUGIN_2 = "H5AssistantChatPlugin_2";
    private static final String H5_ASSISTANT_CHAT_PLUGIN_3 = "H5AssistantChatPlugin_3";
    private static final String H5_ASSISTANT_CHAT_PLUGIN_0 = "H5AssistantChatPlugin_0";

    private static String getERROR_MSG_DESCRIPTION_1() {
        return ResManager.loadKDString("该助手信息不存在。", H5_ASSISTANT_CHAT_PLUGIN_1, AI_GAI_PLUGIN);
    }
    private static final String getERROR_MSG_DESCRIPTION_2() {
        return ResManager.loadKDString("助手未启用。", H5_ASSISTANT_CHAT_PLUGIN_2, AI_GAI_PLUGIN);
    }
    private static final String getERROR_MSG_DESCRIPTION_3() {
        return ResManager.loadKDString("助手未发布至H5。", H5_ASSISTANT_CHAT_PLUGIN_3, AI_GAI_PLUGIN);
    }
    private static final String getERROR_MSG_DESCRIPTION_0() {
        return ResManager.loadKDString("助手信息有误。", H5_ASSISTANT_CHAT_PLUGIN_0, AI_GAI_PLUGIN);
    }


    private static final String IS_DS = "isDs";
    private static final String CHECKED = "checked";

    /**
     * Looked up in initialize. assistantInit pushes data to it only when the lookup found the
     * control.
     */
    private CustomControl customcontrol;

    @Override
    public void initialize() {
        customcontrol = this.getControl("gpt_gai");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String chatType = (String) formShowParameter.getCustomParam("chatType");
        // True only when chatType is exactly "ds", so a missing parameter gives false. It is
        // stored as text because the page cache holds strings.
        boolean isDs = "ds".equals(chatType);
        this.putCache(IS_DS, String.valueOf(isDs));
    }

    @Override
    public void beforeBindData(EventObject e) {
        long currUserId = RequestContext.get().getCurrUserId();
        // 临时用户，重定向至登录界面
        if (currUserId < 1) {
            doLogin();
            return;
        }

        IFormView formView = this.getView();
        // 设置标志
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        formShowParameter.setCustomParam("slideEnv", SLIDEENV.ASSISTANT);

        // 获取助手id
        Long assId = getAssistantId(formShowParameter);
        // A missing id shows the generic error and also leaves CHECKED unwritten, which has the
        // same effect as a failed check.
        if (assId == null) {
            this.getView().showErrorNotification(getERROR_MSG_DESCRIPTION_0());
            return;
        }

        // 检查助手
        boolean checked = this.checkAssistant(assId);
        // Persisted so that customEvent, running on a later request, knows whether this page
        // passed validation.
        this.putCache(CHECKED, String.valueOf(checked));
        if (checked) {
            this.assistantInit(formView, assId);
        }

    }

    /**
     * 检查助手是否正常
     *
     * @param assId 助手id
     * @return 检查结果
     */
    private boolean checkAssistant(Long assId) {
        // The checks run in order: missing record, disabled, then type not equal to "C". Only the
        // first failure shows its notification, so the user sees at most one message.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(assId, GAI_GPT_ASSISTANT_CONFIG);
        if (dynamicObject == null) {
            this.getView().showErrorNotification(getERROR_MSG_DESCRIPTION_1());
            return false;
        }
        if (!dynamicObject.getBoolean("enable")) {
            this.getView().showErrorNotification(getERROR_MSG_DESCRIPTION_2());
            return false;
        }
        if (!"C".equals(dynamicObject.getString("type"))) {
            this.getView().showErrorNotification(getERROR_MSG_DESCRIPTION_3());
            return false;
        }
        return true;
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        if (!this.getBooleanCache(CHECKED)) {
            return;
        }
        String eventName = e.getEventName();
        // The "id" field of the event arguments is the chat session id used to look up the flow
        // context.
        JSONObject requestData = JSON.parseObject(e.getEventArgs());
        String chatSessionId = requestData.getString("id");
        Context context = null;
        Map<String, Object> resultMap = new HashMap<>();
        switch (eventName) {
            case "getSkillList":
                context = FlowCacheData.getContext(chatSessionId);
                // With no context for this session id, a slide context is created and used.
                if (context == null) {
                    context = FlowCacheData.getContext(GaiUtils.newContextInSlide(this.getView(), null, getAssistantId(this.getView().getFormShowParameter())).getChatSessionId());
                }

                List<Skill> processDataList = context.getSkillList();
                // Ids are logged as a set before the licence filtering on the next line, so
                // duplicates collapse and the log reflects the unfiltered list.
                log.info("processDataIDList: {}", processDataList.stream().map(Skill::getId).collect(Collectors.toSet()).toString());
                processDataList = getSkillListByCheckLic(context, processDataList);
                resultMap = ResultVoHelper.buildProcessList(processDataList);
                customcontrol.setData(resultMap);
                break;
            // 跳转登录
            case "doLogin":
                doLogin();
                break;
            case "showBillForm":
                // Missing keys default to "", but each value read below is cast to String. A
                // non-string JSON value there throws ClassCastException.
                Map<String, Object> gaiParams = requestData.toJavaObject(Map.class);
                String billFormId = (String) gaiParams.getOrDefault("billFormId", "");
                String billPkId = (String) gaiParams.getOrDefault("billPkId", "");
                String type = (String) gaiParams.getOrDefault("type", "");
                // A type of "list" (any case) opens a list of billFormId. Otherwise a non-empty
                // billPkId opens that single bill. With neither, the whole parameter map goes to
                // ShowFormUtil. Every branch opens a new browser page.
                if ("list".equalsIgnoreCase(type)) {
                    String listFormId = (String) gaiParams.getOrDefault("listFormId", "bos_list");
                    ListShowParameter showListForm = ShowFormHelper.createShowListForm(billFormId, false);
                    OpenStyle openStyle = new OpenStyle();
                    openStyle.setShowType(ShowType.NewBrowserPage);
                    showListForm.setOpenStyle(openStyle);
                    // The list is built for billFormId, but its form id is then replaced by
                    // listFormId, which defaults to "bos_list".
                    showListForm.setFormId(listFormId);
                    this.getView().showForm(showListForm);
                } else {
                    if (StringUtils.isNotEmpty(billPkId)) {
                        BillShowParameter bsp = new BillShowParameter();
                        bsp.setFormId(billFormId);
                        bsp.setPkId(billPkId);
                        OpenStyle openStyle = new OpenStyle();
                        openStyle.setShowType(ShowType.NewBrowserPage);
                        bsp.setOpenStyle(openStyle);
                        this.getView().showForm(bsp);
                    } else {
                        ShowFormUtil.showBillForm(getView().getPageId(), GaiUtils.getRootPageId(this.getView()), gaiParams, ShowType.NewBrowserPage);
                    }
                }
                break;
            default:
                super.customEvent(e);
                break;
        }
    }

    private void doLogin() {
        // Asks the client, through the view proxy, to run an "openUrl" action pointing at the
        // login address built by createLoginUrl.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, String> mpURL = new HashMap<>(8);
        mpURL.put("url", this.createLoginUrl());
        mpURL.put("openStyle", "0");
        proxy.addAction("openUrl", mpURL);
    }

    private void assistantInit(IFormView formView, Long assId) {
        // Opens a fresh slide context for this assistant. Its cross-page data and chat session id
        // feed the initial config.
        RootPageIdContext rootPageIdContext = GaiUtils.newContextInSlide(formView, null, assId);
        Map<String, String> crossPageData = rootPageIdContext.getData();
        GaiInitConfig gaiInitConfig = GaiUtils.getInitGaiConfig(crossPageData, formView, rootPageIdContext.getChatSessionId(), assId);
        // Side-switch visibility and assistant info are cached only when a chat user is present,
        // but the config is still sent to the control below either way.
        if (gaiInitConfig.getChatUser() != null) {
            formView.getPageCache().put("control_visible_status", String.valueOf(gaiInitConfig.getSwitchSide()));
            this.cacheAssistantInfo(gaiInitConfig);
        }

        // 读取参数
        Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
        //发布的H5应用是否默认显示iframe输入框
        gaiInitConfig.setDefaultIframeInput(Boolean.parseBoolean((String) customParams.getOrDefault("defaultIframeInput", "false")));

        if(customcontrol != null) {
            // This only ever sets the ds flag to true. A false cache value leaves whatever the
            // config already holds.
            if (this.getBooleanCache(IS_DS)) {
                gaiInitConfig.setDs(true);
            }
            Map<String, Object> data = ResultVoHelper.buildInitial(gaiInitConfig);
            customcontrol.setData(data);
        }
    }

    private String createLoginUrl() {
        String domain = getDomainUrl();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Object> entry : customParams.entrySet()) {
            // A userId of "guest" is dropped from the redirect. For example, custom params
            // {userId=guest, a=1} give the redirect domain + "ai/h5/chat.do?&a=1".
            if ("userId".equalsIgnoreCase(entry.getKey()) && "guest".equalsIgnoreCase(entry.getValue() + "")) {
                continue;
            }
            builder.append("&").append(entry.getKey()).append("=").append(entry.getValue());
        }
        String redirectUrl = domain + "ai/h5/chat.do" + "?" + builder;
        String encode = null;
        try {
            // The whole redirect URL is encoded so it can travel as one parameter value. UTF-8 is
            // a charset every Java platform must support, so the catch is not expected to run.
            encode = URLEncoder.encode(redirectUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        String url = getLoginUrl();
        // A blank configured URL falls back to the domain's login.html with a redirect parameter.
        // A configured URL gets the encoded redirect appended directly, so it must already end
        // with its own parameter name and "=".
        if (StringUtils.isBlank(url)) {
            return getDomainUrl() + "login.html?redirect=" + encode;
        } else {
            return url + encode;
        }
    }

    private String getLoginUrl() {
        // Reads the app parameter for the root organisation from the parameter cache. An empty map
        // gives null, and a map without the "h5loginurl" key also yields null.
        Map<String, Object> objectMap = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("3ACHGCGWU9MJ", OrgUnitServiceHelper.getRootOrgId()));
        if (!objectMap.isEmpty()) {
            return (String) objectMap.get(AI_H5_LOGIN_URL);
        }
        // 未配置时返回 null
        return null;
    }

    private String getDomainUrl() {
        String domain = UrlService.getDomainContextUrl();
        // Normalises the domain to end in "/", so "ai/h5/chat.do" and "login.html" can be appended
        // directly. For example, "host/app" becomes "host/app/", while "host/app/" is left
        // unchanged.
        if (domain.endsWith("/")) {
            return domain;
        }
        return domain + "/";
    }

    private String getCache(String key) {
        return getPageCache().get(key);
    }

    private void putCache(String key, String value) {
        getPageCache().put(key, value);
    }

    private boolean getBooleanCache(String key) {
        // Boolean.parseBoolean returns false for null, so a key that was never cached reads as
        // false.
        return Boolean.parseBoolean(getCache(key));
    }

}
