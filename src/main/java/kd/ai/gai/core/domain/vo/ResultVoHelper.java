package kd.ai.gai.core.domain.vo;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.gai.core.domain.dto.GaiInitConfig;

/**
 * 发给对话控件的数据：{time, actionList:[{type, data}]}。
 */
public class ResultVoHelper {
    /**
     * 用户是否同意隐私政策的结果。
     */
    public static Map<String, Object> buildUserAgree(GaiInitConfig config) {
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("type", "userAgree");
        action.put("data", config);
        Map<String, Object> result = new HashMap<>();
        result.put("time", System.currentTimeMillis());
        result.put("actionList", Collections.singletonList(action));
        return result;
    }
}
