/*
 * Ties chat sessions to form pages. The newContext methods create or reuse an engine Context keyed
 * by chat session id and store that id in the page cache under chatSessionId; the slide variant
 * also maps the root page id to the session in FlowCacheData. getRootPageId and bizPageIdOf decide
 * which page a session belongs to and which business page it serves, and getCurrentBizPageId reads
 * that mapping back. The rest are page helpers for opening apps and bills, building the slide's
 * init config and file-type tree, and tidying text.
 */
package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.RootPageIdContext;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.helper.GptPrivacyHelper;
import kd.ai.gai.core.service.SkillService;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 对话相关的页面工具。
 */
public class GaiUtils {
    /**
     * 页面所在的根页面 id；页面本身就是根页面时为它自己的 id。
     */
    public static String getRootPageId(IFormView view) {
        FormShowParameter fsp = view.getFormShowParameter();
        String rootPageId = fsp.getRootPageId();
        // A null or empty root page id means the page is itself the root, so its own page id is
        // used.
        return rootPageId == null || rootPageId.isEmpty() ? view.getPageId() : rootPageId;
    }

    /**
     * 在页面所在根页面的侧边栏中开始一个新对话（没有会话 id 时新建一个），会话 id 记在页面缓存的
     * "chatSessionId" 中，并记下根页面与该对话的对应关系。
     */
    public static RootPageIdContext newContextInSlide(IFormView view, String chatSessionId, long assistantId) {
        return newContextInSlide(view, chatSessionId, assistantId, true);
    }

    /**
     * 同上；newSession 为假且该会话已有上下文时接着用它（打开历史会话），它的回答推送到这个页面。
     */
    public static RootPageIdContext newContextInSlide(IFormView view, String chatSessionId, long assistantId, boolean newSession) {
        // A missing session id becomes a UUID without dashes, 32 hex characters.
        String sessionId = StringUtils.isEmpty(chatSessionId) ? UUID.randomUUID().toString().replace("-", "") : chatSessionId;
        Context existing = FlowCacheData.getContext(sessionId);
        // An existing context is reused only when newSession is false; it is pointed at this page
        // so replies arrive here, and its skill list is not reloaded.
        if (!newSession && existing != null) {
            existing.setRootPageId(getRootPageId(view));
            existing.setPageId(view.getPageId());
            existing.setBizPageId(bizPageIdOf(view));
        } else {
            // slideEnv must be a SLIDEENV instance; anything else, including a missing parameter,
            // falls back to ASSISTANT.
            Object env = view.getFormShowParameter().getCustomParam("slideEnv");
            Context context = Context.create(sessionId, env instanceof SLIDEENV ? (SLIDEENV) env : SLIDEENV.ASSISTANT, assistantId,
                    getRootPageId(view), view.getPageId(), bizPageIdOf(view), null);
            // Only a newly created context loads the assistant's skills here.
            context.setSkillList(SkillService.getList(assistantId, null, null, true, false));
        }
        view.getPageCache().put("chatSessionId", sessionId);
        // The root-page mapping is written on both paths with the current time, so
        // getCurrentBizPageId then resolves to this session.
        RootPageIdContext context = new RootPageIdContext(sessionId, System.currentTimeMillis());
        FlowCacheData.putRootPageId2ChatSessionId(getRootPageId(view), context);
        return context;
    }

    /**
     * 在侧边栏中开始一个不带技能的新对话（简单对话），同 newContextInSlide。
     */
    public static RootPageIdContext newContextInSlideWithNoSkill(IFormView view, String chatSessionId, long assistantId) {
        // Same id rule as newContextInSlide, but no existing context is reused and no skills are
        // loaded.
        String sessionId = StringUtils.isEmpty(chatSessionId) ? UUID.randomUUID().toString().replace("-", "") : chatSessionId;
        Object env = view.getFormShowParameter().getCustomParam("slideEnv");
        Context.create(sessionId, env instanceof SLIDEENV ? (SLIDEENV) env : SLIDEENV.ASSISTANT, assistantId,
                getRootPageId(view), view.getPageId(), bizPageIdOf(view), null);
        view.getPageCache().put("chatSessionId", sessionId);
        // This method does not write the root-page mapping it returns, so the result is whatever
        // an earlier call stored for that root page, or null.
        return FlowCacheData.getContextByRootPageId(getRootPageId(view));
    }

    /**
     * 提示词调试（playground）的新对话：新的会话 id 记在页面缓存的 "chatSessionId" 中。
     */
    public static void newContextInPrompt(IFormView view) {
        // The playground page is passed as both page and business page, with assistant id 0.
        Context context = Context.create(SLIDEENV.PLAYGROUND, 0L, getRootPageId(view), view.getPageId(), view.getPageId(), null);
        view.getPageCache().put("chatSessionId", context.getChatSessionId());
    }

    /**
     * JSON 对象的各项，值为文本；没有时为空。
     */
    public static Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        if (json != null) {
            // Each value becomes its toString form and nulls stay null; a null json gives an empty
            // map, not null.
            json.forEach((k, v) -> map.put(k, v == null ? null : v.toString()));
        }
        return map;
    }

    /**
     * 新的简单对话（不在侧边栏），返回会话 id。
     */
    public static String newContextInActionChat(IFormView view) {
        Context context = Context.create(SLIDEENV.SIMPLE_CHAT, 0L, getRootPageId(view), view.getPageId(), bizPageIdOf(view), null);
        view.getPageCache().put("chatSessionId", context.getChatSessionId());
        return context.getChatSessionId();
    }

    /**
     * 侧边栏服务的业务页面：打开它的页面，没有时是根页面。
     */
    private static String bizPageIdOf(IFormView view) {
        // The page that opened the slide is the business page; a page with no parent falls back to
        // its root page.
        String parentPageId = view.getFormShowParameter().getParentPageId();
        return StringUtils.isEmpty(parentPageId) ? getRootPageId(view) : parentPageId;
    }

    /**
     * 对话前更新会话：业务页面，助手的技能。
     */
    public static void refreshBizPageId(Context context, IFormView view, long assistantId) {
        context.setBizPageId(bizPageIdOf(view));
        context.setSkillList(SkillService.getList(assistantId, null, null, true, false));
        // Written back to FlowCacheData so later lookups by chat session id see the new business
        // page and skills.
        FlowCacheData.putContext(context.getChatSessionId(), context);
    }

    /**
     * 页面带着任务流（参数 "processId"）打开时，在会话中运行它。
     */
    public static void startProcessIfHas(Context context, IFormView view) {
        Object processId = view.getFormShowParameter().getCustomParam("processId");
        // Returns quietly for no context or an absent or empty processId; a non-numeric value
        // throws NumberFormatException in parseLong.
        if (context == null || processId == null || StringUtils.isEmpty(processId.toString())) {
            return;
        }
        ChatMessage message = new ChatMessage();
        message.setSkillId(Long.parseLong(processId.toString()));
        message.setSkillType(Skill.Type.PROCESS);
        // The message carries the process as its skill with empty user input; HandlerFactory
        // decides how to run it.
        message.setUserInput("");
        message.setChatSessionId(context.getChatSessionId());
        HandlerFactory.runHandler(context, message);
    }

    /**
     * 用户能否打开助手侧边栏：要有使用许可。
     */
    public static boolean canOpenSide(Long userId) {
        // True when the license helper returns at least one id for this user under bos_user.
        return !GPTLicenseHelper.getUseBizIds("bos_user", Collections.singleton(userId)).isEmpty();
    }

    /**
     * 智能体预览区开始一个新对话，会话 id 记在页面缓存的 "chatSessionId" 中。
     */
    public static String newContextInAgentPlayground(IFormView view) {
        Context context = Context.create(SLIDEENV.AGENT, 0L, getRootPageId(view), view.getPageId(), bizPageIdOf(view), null);
        view.getPageCache().put("chatSessionId", context.getChatSessionId());
        return context.getChatSessionId();
    }

    /**
     * 页面所在根页面的对话正在服务的业务页面的视图。
     */
    public static IFormView getCurrentView(IFormView view) {
        return view.getView(getCurrentBizPageId(view));
    }

    /**
     * 侧边栏对话的初始化配置：显示图标，是否展开（跨页面数据 "switchSide"），用户是否已同意隐私政策。
     */
    public static GaiInitConfig getInitGaiConfig(Map<String, String> crossPageData, IFormView view, String chatSessionId, long assistantId) {
        Object env = view.getFormShowParameter().getCustomParam("slideEnv");
        // The first argument is always true; switchSide that is absent or not "true" in any letter
        // case parses to false.
        GaiInitConfig config = new GaiInitConfig(Boolean.TRUE, Boolean.parseBoolean(crossPageData.get("switchSide")),
                env instanceof SLIDEENV ? (SLIDEENV) env : SLIDEENV.ASSISTANT);
        config.setChatSessionId(chatSessionId);
        config.setAssistantId(String.valueOf(assistantId));
        setUserAgree(config, RequestContext.get().getCurrUserId());
        return config;
    }

    /**
     * 暂存的技能按最新数据重建：名称取任务流、智能体现在的名称，已删除的去掉。
     */
    public static List<Skill> buildSkillList(List<Skill> skills) {
        List<Skill> list = new ArrayList<>();
        for (Skill skill : skills) {
            // The id is parsed as a long and loaded from gai_process or gai_agent by skill type; a
            // null result drops the skill, while kept skills keep their order.
            DynamicObject target = BusinessDataServiceHelper.loadSingle(Long.parseLong(skill.getId()),
                    skill.getType() == Skill.Type.PROCESS ? "gai_process" : "gai_agent");
            if (target != null) {
                // The passed-in skill objects are changed in place, so the caller's list sees the
                // new names; a missing name becomes null.
                skill.setName(target.getLocaleString("name") == null ? null : target.getLocaleString("name").getLocaleValue());
                list.add(skill);
            }
        }
        return list;
    }

    /**
     * 打开应用（流程所在的应用），把标题、来源、实体和跨页面数据带给它。
     */
    public static void openApp(IFormView view, String caption, String appNumber, String source, String entityNumber, String crossPageData) {
        Map<String, Object> params = new HashMap<>();
        params.put("caption", caption);
        params.put("source", source);
        params.put("entityNumber", entityNumber);
        params.put("crossPageData", crossPageData);
        OpenPageUtils.openApp(appNumber, null, params, view);
    }

    /**
     * 页面所在根页面的对话正在服务的业务页面；没有对话时是页面自身。
     */
    public static String getCurrentBizPageId(IFormView view) {
        // Follows root page to RootPageIdContext to Context; any missing link or unset business
        // page falls back to this page's own id.
        RootPageIdContext rootContext = FlowCacheData.getContextByRootPageId(getRootPageId(view));
        Context context = rootContext == null ? null : FlowCacheData.getContext(rootContext.getChatSessionId());
        return context == null || context.getBizPageId() == null ? view.getPageId() : context.getBizPageId();
    }

    /**
     * 按用户是否已同意用户隐私协议（gai_user_agreement）设置配置。
     */
    public static void setUserAgree(GaiInitConfig config, long userId) {
        config.setUserAgree(GptPrivacyHelper.isUserAgree(userId));
    }

    /**
     * 在新页签中打开单据：type 为 "edit" 时可修改，否则查看；跨页面数据和其余参数作为自定义参数传给单据。
     */
    public static void showBillForm(IFormView view, String appId, String billFormId, String billPkId, String crossPageData,
            Map<String, Object> gaiParams, String type) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(billFormId);
        parameter.setPkId(billPkId);
        parameter.setAppId(appId);
        // Only "edit" in any letter case opens for editing; null or any other type opens
        // read-only.
        parameter.setStatus("edit".equalsIgnoreCase(type) ? OperationStatus.EDIT : OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("crossPageData", crossPageData);
        parameter.setCustomParam("gaiParams", gaiParams);
        view.showForm(parameter);
    }

    /**
     * 服务的地址（不以 / 结尾）。
     */
    public static String getHost() {
        String host = RequestContext.get().getClientFullContextPath();
        // Only one trailing slash is removed, so a path ending in "/app/" becomes "/app".
        return host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
    }

    /**
     * 文件类型选择树（customcontrolap）的初始化数据，在返回值的 "data" 中：可选的文档、图片类型，
     * 已选的类型（fileTypes 是 JSON 数组，解析不了时为空），是否禁用。
     */
    public static JSONObject loadFileTypes(String fileTypes, boolean disable) {
        JSONArray options = new JSONArray();
        // Each group is a tree node whose value is the group key (mainword, pic), with leaves that
        // use the extension as title, value and key.
        options.add(fileTypeGroup("mainword", ResManager.loadKDString("文档", "GaiUtils_0", "ai-gai-core"),
                "doc", "docx", "xlsx", "xls", "ppt", "pptx", "wps", "pdf", "txt", "csv", "json"));
        options.add(fileTypeGroup("pic", ResManager.loadKDString("图片", "GaiUtils_1", "ai-gai-core"), "jpg", "jpeg", "png", "bmp"));
        JSONArray selected;
        try {
            // A null string gives an empty selection and malformed JSON is caught and treated as
            // empty; a null from parseArray is replaced by an empty array when defaultValue is
            // set.
            selected = fileTypes == null ? new JSONArray() : JSONArray.parseArray(fileTypes);
        } catch (RuntimeException e) {
            selected = new JSONArray();
        }
        JSONObject params = new JSONObject();
        params.put("options", options);
        params.put("defaultValue", selected == null ? new JSONArray() : selected);
        params.put("invokeKey", "toolTagSelect");
        params.put("disabled", disable);
        JSONObject component = new JSONObject();
        component.put("component", "tree_select");
        component.put("params", params);
        JSONObject data = new JSONObject();
        // The payload is nested as {data:{type:init, timestamp, data:{component:tree_select,
        // params}}}.
        data.put("type", "init");
        data.put("timestamp", System.currentTimeMillis());
        data.put("data", component);
        JSONObject result = new JSONObject();
        result.put("data", data);
        return result;
    }

    private static JSONObject fileTypeGroup(String key, String title, String... types) {
        JSONArray children = new JSONArray();
        for (String type : types) {
            JSONObject child = new JSONObject();
            child.put("title", type);
            child.put("value", type);
            child.put("key", type);
            children.add(child);
        }
        JSONObject group = new JSONObject();
        group.put("title", title);
        group.put("value", key);
        group.put("key", key);
        group.put("children", children);
        return group;
    }

    /**
     * 去掉多余的空行：连续的换行（其间只有空白）合为一个，首尾的空白去掉。
     */
    public static String removeExtraNewLines(String text) {
        // The pattern needs at least two newlines with only whitespace between them, so single
        // breaks survive: "a\n \n\nb" becomes "a\nb", "a\nb" is unchanged, and spaces after the
        // last newline of a run are kept.
        return text == null ? null : text.replaceAll("(\\r?\\n\\s*)+\\n", "\n").trim();
    }
}
