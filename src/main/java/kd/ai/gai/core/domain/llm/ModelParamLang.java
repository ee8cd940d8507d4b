/*
 * Maps a model parameter key to localized display text: getTitle gives the label and getDesc the
 * explanation, both loaded through ResManager under the ai-gai-core resource group.
 */
package kd.ai.gai.core.domain.llm;

import kd.bos.dataentity.resource.ResManager;

/**
 * 模型参数的显示文本：各参数的标题与说明。
 */
public class ModelParamLang {
    /**
     * Only temperature and top_p have a localized title; any other key comes back unchanged as its
     * own title, and a null key throws NullPointerException from the switch.
     */
    public String getTitle(String param) {
        switch (param) {
            case "temperature":
                return ResManager.loadKDString("温度 temperature", "ModelParamLang_0", "ai-gai-core");
            case "top_p":
                return ResManager.loadKDString("核采样 top_p", "ModelParamLang_1", "ai-gai-core");
            default:
                return param;
        }
    }

    /**
     * Unknown keys give an empty description; the two known texts end with a lead-in to the value
     * range, which this method does not append.
     */
    public String getDesc(String param) {
        switch (param) {
            case "temperature":
                return ResManager.loadKDString("控制回答的随机性，值越大回答越多样，值越小回答越确定。取值范围为", "ModelParamLang_2", "ai-gai-core");
            case "top_p":
                return ResManager.loadKDString("只从累计概率达到该值的候选词中取词，值越小回答越集中。取值范围为", "ModelParamLang_3", "ai-gai-core");
            default:
                return "";
        }
    }
}
