/*
 * Holds one JSON object as the component payload, keeping the reference passed in.
 */
package kd.ai.gai.core.aicreator.dto;

import com.alibaba.fastjson.JSONObject;

/**
 * 发给 AI 通用前端组件（自定义控件）的数据。
 */
public class AICommonComponentsData {
    private JSONObject data;

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }
}
