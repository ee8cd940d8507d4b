/*
 * Parses the event arguments as one context item and hands it, with the current view, to the
 * shared assistant preview, which decides how the item is shown.
 */
package kd.ai.gai.plugin.flow.event.chat.ext;

import com.alibaba.fastjson.JSON;

import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.plugin.AbstractGaiAssistantPlugin;
import kd.ai.gai.plugin.flow.event.chat.AbstractChatFlowEventHandler;

public class PreviewChatFlowEventHandler extends AbstractChatFlowEventHandler {
    @Override
    public void handleEvent(String eventArgs) {
        ContextData.Item item = JSON.parseObject(eventArgs, ContextData.Item.class);
        AbstractGaiAssistantPlugin.preview(this.getView(), item);
    }
}
