// Host platform stand-in: the embedded AI control's own handling of its events: a new chat, a chat
// with the page's id, stopping, and the answer's OK / copy card; other events are not its own.
package kd.bos.gptas.api.embedctrl;

import java.util.Arrays;
import java.util.Collections;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.gptas.api.embedctrl.dto.card.ButtonItem;

public class EmbeddedCustomEventExecutor {
    private static final EmbeddedControlService SERVICE = EmbeddedControlService.create();

    public static void execute(EmbeddedCustomEventArgs args) {
        JSONObject request = JSON.parseObject(args.getEventArgs());
        switch (args.getEventName()) {
            case "newChat":
                SERVICE.newChat(args.getView(), args.getKey(), request);
                break;
            case "chat":
                SERVICE.chat(request.getString("id"), request.getLong("skillId"), request.getString("input"),
                        Collections.singletonMap("pageId", args.getView().getPageId()));
                break;
            case "stopStream":
                SERVICE.stop(request.getString("id"), request.getString("taskId"), request.getString("flowId"));
                break;
            case "getButtonCard":
                SERVICE.sendButtonCard(request.getString("id"), request.getString("chatTraceId"),
                        Arrays.asList(new ButtonItem(ButtonItem.ButtonType.OK), new ButtonItem(ButtonItem.ButtonType.COPY)));
                break;
            default:
                break;
        }
    }
}
