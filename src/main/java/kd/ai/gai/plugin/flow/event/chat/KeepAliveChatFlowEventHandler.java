/*
 * Refreshes the last-activity time of the session's cached Context and of the RootPageIdContext
 * for its root page, writing both back to FlowCacheData.
 */
package kd.ai.gai.plugin.flow.event.chat;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.RootPageIdContext;

public class KeepAliveChatFlowEventHandler extends AbstractChatFlowEventHandler {

    @Override
    public void handleEvent(String eventArgs) {
        // 更新时间戳
        Context context = FlowCacheData.getContext(this.getChatSessionId());
        context.setTime(System.currentTimeMillis());
        // Writes the updated context back, so the cache holds the new time even if getContext
        // returned a copy.
        FlowCacheData.putContext(this.getChatSessionId(), context);
        String rootPageId = context.getRootPageId();
        RootPageIdContext rootPageIdContext = FlowCacheData.getContextByRootPageId(rootPageId);
        // A second clock read, so this time can be a few milliseconds later than the context's.
        rootPageIdContext.setTime(System.currentTimeMillis());
        FlowCacheData.putRootPageId2ChatSessionId(rootPageId, rootPageIdContext);
    }

}
