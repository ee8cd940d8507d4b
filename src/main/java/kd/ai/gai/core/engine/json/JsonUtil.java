package kd.ai.gai.core.engine.json;

import com.alibaba.fastjson.JSON;

/**
 * JSON 序列化工具。
 */
public class JsonUtil {
    public static String toJson(Object o) {
        return JSON.toJSONString(o);
    }
}
