package kd.ai.gai.core.flow.vision;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * 视觉识别结果到业务数据的转换。
 */
public interface TransformService {
    /**
     * 识别结果（JSON 文本）按业务对象（可为空）与模板编号转换为业务数据；没有可用的结果时为 null。
     */
    Map<String, Object> transform(String result, JSONObject bizJsonObj, String templateNumber);
}
