/*
 * Opens a new debug chat session. It creates a fresh context, which replaces the handler's session
 * id, builds a newChat result holding the new id and the request's timestamp, and pushes the
 * result to the debug control.
 */
package kd.ai.gai.plugin.flow.event.chat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.enuz.ResultActionType;

import org.apache.commons.lang3.StringUtils;

public class NewChatFlowEventHandler extends AbstractChatFlowEventHandler {

    @Override
    public void handleEvent(String eventArgs) {
        // eventArgs must be JSON object text; only its timestamp field is used.
        JSONObject requestData = JSON.parseObject(eventArgs);
        Context context = this.newContextWithCache();
        JSONObject dataJo = new JSONObject();
        String timestamp = requestData.getString("timestamp");
        // The timestamp is echoed back only when present and non-empty.
        if (StringUtils.isNotEmpty(timestamp)) {
            dataJo.put("timestamp", timestamp);
        }
        // Read after newContextWithCache, so this is the new session's id, not the previous one.
        dataJo.put("id", this.getChatSessionId());

        Map<String, Object> resultMap = new HashMap<>(8);
        resultMap.putAll(ResultVoHelper.buildResult(ResultActionType.newChat.name(), dataJo, context));
        // 传输数据
        if (!resultMap.isEmpty()) {
            this.playgroundSetData(resultMap);
        }
    }

}
