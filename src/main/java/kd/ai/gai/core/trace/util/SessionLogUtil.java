package kd.ai.gai.core.trace.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 会话日志（gai_log）的读取。
 */
public class SessionLogUtil {
    /**
     * 步骤输入中用户的话：JSON 输入里最后一条 role 为 user 的消息内容，或 input 字段；
     * 不是这样的 JSON 时为 null。
     */
    public static String getUserInput(String stepInput) {
        if (stepInput == null || !stepInput.trim().startsWith("{")) {
            return null;
        }
        JSONObject input = JSON.parseObject(stepInput);
        JSONArray messages = input.getJSONArray("messages");
        String text = null;
        for (int i = 0; messages != null && i < messages.size(); i++) {
            JSONObject m = messages.getJSONObject(i);
            if ("user".equals(m.getString("role"))) {
                text = m.getString("content");
            }
        }
        return text != null ? text : input.getString("input");
    }
}
