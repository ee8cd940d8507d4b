/*
 * Passes a save-file request from the chat panel to the saveFile business service of the gai
 * GaiService, together with the current chat session id.
 */
package kd.ai.gai.plugin.flow.event.chat.ext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.plugin.flow.event.chat.AbstractChatFlowEventHandler;
import kd.bos.servicehelper.DispatchServiceHelper;

public class SaveFileChatFlowEventHandler extends AbstractChatFlowEventHandler {

    @Override
    public void handleEvent(String eventArgs) {
        JSONObject requestData = JSON.parseObject(eventArgs);
        saveFile(requestData);
    }

    private void saveFile(JSONObject requestData) {
        String chatSessionId = this.getChatSessionId();
        // The arguments are positional: the session id first, then the whole request re-serialized
        // as JSON text. The service's return value is ignored.
        DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "saveFile",
                new Object[]{chatSessionId, requestData.toJSONString()});
    }
}
