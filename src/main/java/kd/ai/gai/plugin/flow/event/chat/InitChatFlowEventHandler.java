/*
 * Handles chat initialisation. It creates a fresh debug context and sends an initial action that
 * carries a GaiInitConfig to the debug control. It then records the assistant id in the session's
 * app cache and forwards a refreshChat event with transfer_event set. Because the forwarded args
 * carry the flag, a handler that sends through sendChatFlowAction adds its action next to the
 * initial action already in the control, rather than replacing it.
 */
package kd.ai.gai.plugin.flow.event.chat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.vo.ActionVO;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.enuz.FlowRequestActionType;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.context.RequestContext;
import kd.bos.entity.cache.IAppCache;

import org.apache.commons.lang3.StringUtils;

public class InitChatFlowEventHandler extends AbstractChatFlowEventHandler {

    @Override
    public void handleEvent(String eventArgs) {
        // The returned Context is not needed here; the call must come first because it sets the
        // session id that initGaiInitConfig reads.
        newContextWithCache();
        Map<String, Object> resultMap = new HashMap<>(8);
        resultMap.putAll(this.initGaiInitConfig());
        if (!resultMap.isEmpty()) {
            this.playgroundSetData(resultMap);
        }
        // 以转发事件的形式刷新会话
        this.getFlowEventService().invokeEvent(FlowRequestActionType.refreshChat.name(), this.generateTransferEventArgs(eventArgs));
    }

    private Map<String, Object> initGaiInitConfig() {
        String chatSessionId = this.getChatSessionId();
        // The three flags are false, the environment is DEBUG_WORKFLOW and the config is bound to
        // the new session id.
        GaiInitConfig gaiInitConfig = new GaiInitConfig(Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, SLIDEENV.DEBUG_WORKFLOW, chatSessionId);
        // Fills in the user-agree state for the current request user before the config is sent.
        GaiUtils.setUserAgree(gaiInitConfig, RequestContext.get().getCurrUserId());
        Map<String, Object> resultMap = buildInitial(gaiInitConfig);
        // 顺带记录关联的AGENT_ID
        cacheAssistantInfo(chatSessionId, gaiInitConfig.getAssistantId());
        return resultMap;
    }

    private static Map<String, Object> buildInitial(GaiInitConfig gaiInitConfig) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.initial);
        actionVO.setData(gaiInitConfig);
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("time", System.currentTimeMillis() + "");
        // The initial message always holds exactly one action, in an immutable single-element
        // list.
        dataMap.put("actionList", Collections.singletonList(actionVO));
        return dataMap;
    }

    private void cacheAssistantInfo(String chatSessionId, String assistantId) {
        // Without a session id nothing is cached; a null app cache for the session is also
        // skipped.
        if (StringUtils.isEmpty(chatSessionId)) {
            return;
        }
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        if (appCache != null) {
            appCache.put("_chat_session_assistant_cache_", assistantId);
        }
    }

}
