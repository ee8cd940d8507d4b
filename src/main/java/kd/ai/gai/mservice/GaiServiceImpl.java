/*
 * Entry points that reach a running chat from outside it. Most of them look up the chat's cached
 * Context and push a typed result to it with PushMsgService. The lookup goes by session id or, for
 * the side bar, by root page id and then session id, and nothing is pushed when no context is
 * cached. showSideBar and chat also run a skill through HandlerFactory with a ChatMessage.
 */
package kd.ai.gai.mservice;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.dto.ChatParams;
import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.RootPageIdContext;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.FileService;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.core.util.ProductUtil;
import kd.bos.context.RequestContext;
import kd.bos.mvc.SessionManager;

/**
 * 对话服务（GaiService）：侧边栏的初始化、配置与打开，以对话参数发起对话，保存对话中的文件，打开语音输入。
 * 侧边栏是根页面上的对话（按根页面 id 找到它的会话）。
 */
public class GaiServiceImpl {
    /**
     * 保存对话中产生的文件（{name, fileType, fileSize, fileUrl}）到文件（gai_file），把保存后的文件推送到该会话。
     */
    public void saveFile(String chatSessionId, String fileJson) {
        // The file is saved whether or not the session is still cached; only the push depends on
        // it.
        FileInfo fileInfo = FileService.save(JSON.parseObject(fileJson, FileInfo.class));
        Context context = FlowCacheData.getContext(chatSessionId);
        if (context != null) {
            PushMsgService.pushResult(context, ResultActionType.saveFileResult.name(), fileInfo);
        }
    }

    /**
     * 侧边栏的初始化：把配置（GaiInitConfig 的 JSON）推送到根页面的对话；对话的用户须能打开侧边栏（同助手页面初始化的许可检查）。
     */
    public void sideBarInit(String rootPageId, String gaiConfigJson) {
        Context context = sideBarContext(rootPageId);
        // The galaxy edition skips the open-side permission check; in any other edition the
        // context's user must pass it.
        if (context != null && (ProductUtil.isGalaxyProduct() || GaiUtils.canOpenSide(context.getUserId()))) {
            PushMsgService.pushResult(context, ResultActionType.initial.name(), JSON.parseObject(gaiConfigJson, GaiInitConfig.class));
        }
    }

    /**
     * 改变侧边栏的配置（如展开、取消所选技能）。
     */
    public void changeConfig(String rootPageId, String paramsJson) {
        Context context = sideBarContext(rootPageId);
        if (context != null) {
            PushMsgService.pushResult(context, ResultActionType.changeConfig.name(), JSON.parseObject(paramsJson));
        }
    }

    /**
     * 打开根页面的侧边栏（配置 sideBarJson：所选任务流、是否展开等），chatJson 要求发送消息（sendMsg）时
     * 以其中的用户输入和启动参数运行所选任务流。
     */
    public void showSideBar(String rootPageId, String sideBarJson, String chatJson) {
        Context context = sideBarContext(rootPageId);
        if (context == null) {
            return;
        }
        // The initial config is pushed before any message is sent, so the side bar is configured
        // when the flow starts.
        PushMsgService.pushResult(context, ResultActionType.initial.name(), JSON.parseObject(sideBarJson, GaiInitConfig.class));
        JSONObject chatData = JSON.parseObject(chatJson);
        // The flow runs only when chatJson parses to an object whose sendMsg is true.
        if (chatData != null && chatData.getBooleanValue("sendMsg")) {
            ChatMessage message = new ChatMessage();
            message.setChatSessionId(context.getChatSessionId());
            message.setSkillType(Skill.Type.PROCESS);
            // getLongValue gives 0 when selectedProcessId is missing.
            message.setSkillId(chatData.getLongValue("selectedProcessId"));
            message.setUserInput(chatData.getString("userInput"));
            JSONObject startParams = chatData.getJSONObject("startParams");
            // Missing startParams leave the input parameters null.
            message.setInParaMap(startParams == null ? null : startParams.toJavaObject(Map.class));
            HandlerFactory.runHandler(context, message);
        }
    }

    /**
     * 在页面 pageId 上打开单据（menuJson：appId、billFormId、billPkId），再以 agentJson 打开根页面的侧边栏。
     */
    public void showBillFormAgent(String pageId, String rootPageId, String menuJson, String agentJson) {
        JSONObject menu = JSON.parseObject(menuJson);
        GaiUtils.showBillForm(SessionManager.getCurrent().getView(pageId), menu.getString("appId"), menu.getString("billFormId"),
                menu.getString("billPkId"), null, menu, "edit");
        // agentJson serves as both the side-bar config and the chat data, so a sendMsg flag inside
        // it also starts the flow.
        showSideBar(rootPageId, agentJson, agentJson);
    }

    /**
     * 以对话参数（ChatParams 的 JSON）在其会话中发起对话：所选技能以输入参数运行，问题为用户输入。返回运行的结果
     * （任务流是结束节点的输出，智能体是回答）；本服务没有的会话（宿主自己的对话，如嵌入式 AI 控件的）以新的上下文运行。
     */
    public Object chat(String chatParamsJson) {
        ChatParams params = JSON.parseObject(chatParamsJson, ChatParams.class);
        // A session that is not cached here gets a fresh context holding the current user.
        Context context = FlowCacheData.getContext(params.getSessionId());
        if (context == null) {
            context = new Context();
            context.setChatSessionId(params.getSessionId());
            context.setUserId(RequestContext.get().getCurrUserId());
        }
        ChatParams.Message m = params.getMessage();
        ChatMessage message = new ChatMessage();
        message.setChatSessionId(params.getSessionId());
        // skillType must be the exact name of a Skill.Type constant and skillId a decimal long;
        // otherwise these lines throw.
        message.setSkillType(Skill.Type.valueOf(m.getSkillType()));
        message.setSkillId(Long.parseLong(m.getSkillId()));
        // A null query is sent as an empty string.
        message.setUserInput(m.getQuery() == null ? "" : m.getQuery());
        message.setInParaMap(m.getInputParams());
        return HandlerFactory.runHandler(context, message).getData();
    }

    /**
     * 在会话的对话中打开语音输入（语音模型 id、时间戳）。
     */
    public void openNewAudio(String chatSessionId, Map<String, Object> params) {
        Context context = FlowCacheData.getContext(chatSessionId);
        if (context != null) {
            PushMsgService.pushResult(context, ResultActionType.openAudio.name(), params);
        }
    }

    private static Context sideBarContext(String rootPageId) {
        // There are two lookups: the root page id gives the session id, and the session id gives
        // the cached context. A miss at either step gives null.
        RootPageIdContext root = FlowCacheData.getContextByRootPageId(rootPageId);
        return root == null ? null : FlowCacheData.getContext(root.getChatSessionId());
    }
}
